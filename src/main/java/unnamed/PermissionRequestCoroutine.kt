package unnamed

import kotlinx.coroutines.CoroutineScope

/** Hands the collector and one value to the module's action. */
private suspend fun PermissionModule.requestAccess(collector: Collector, value: Any?) {
  action(collector, value)
}

/** Collects the module's source with an [UpstreamCollector] bound to the given scope. */
private suspend fun PermissionModule.requestAccessInScope(
  scope: CoroutineScope,
  collector: Collector,
) {
  // A new flag is made for every collection, so no state carries over from one collect to the
  // next.
  val flag = Flag(false)
  source.collect(UpstreamCollector(flag, scope, this, collector))
}
