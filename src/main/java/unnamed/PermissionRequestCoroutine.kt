/*
 * Wraps a Flow so that each upstream value runs an action in the collecting scope, but only while
 * no earlier action is still running. Values that arrive while an action is busy are dropped.
 * collect opens a coroutineScope and hands that scope to case 1, which collects the source with an
 * UpstreamCollector. Every accepted value launches case 0, which calls the action, and a shared
 * Flag marks the busy state.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Hands the collector and one value to the module's action. */
private suspend fun PermissionModule.requestAccess(collector: Collector, value: Any?) {
  action(collector, value)
}

/** Collects the module's source with an [UpstreamCollector] bound to the given scope. */
private suspend fun PermissionModule.requestAccessInScope(
  scope: CoroutineScope,
  collector: Collector,
) {
  // The flag is new for each collection, so separate collectors never block each other.
  val flag = Flag(false)
  source.collect(UpstreamCollector(flag, scope, this, collector))
}

typealias Collector = FlowCollector<Any?>

class PermissionRequestCoroutine(val caseIndex: Int, val module: PermissionModule, val collector: Collector) : suspend (Any?) -> Unit {
  // Index 0 runs the action with the value, and any other index casts the value to a
  // CoroutineScope.
  override suspend fun invoke(value: Any?) = when (caseIndex) {
    0 -> module.requestAccess(collector, value)
    else -> module.requestAccessInScope(value as CoroutineScope, collector)
  }
}

class PermissionModule(val source: Flow<Any?>, val action: suspend (Collector, Any?) -> Unit) : Flow<Any?> {
  override suspend fun collect(collector: Collector) = coroutineScope {
    // The coroutineScope itself is passed as the scope, so launched actions are its children and
    // collect returns only after they finish.
    PermissionRequestCoroutine(1, this@PermissionModule, collector)(this)
  }
}

class Flag(value: Boolean) : AtomicBoolean(value)

/** A value that comes while a request runs is dropped. */
class UpstreamCollector(val flag: Flag, val scope: CoroutineScope, val module: PermissionModule, val collector: Collector) : Collector {
  override suspend fun emit(value: Any?) {
    // Only the caller that switches the flag from false to true proceeds, and every other value
    // returns unhandled.
    if (!flag.compareAndSet(false, true)) return
    scope.launch {
      // The finally clears the flag even if the action throws or is cancelled, so later values can
      // be accepted.
      try { PermissionRequestCoroutine(0, module, collector)(value) } finally { flag.set(false) }
    }
  }
}
