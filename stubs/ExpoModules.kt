// Stand-in for Expo modules core: modules and definitions the host calls by name.
package expo.modules.kotlin.modules

import android.content.Context
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import kotlinx.coroutines.CoroutineScope

typealias AsyncFunctionBody = suspend (CoroutineScope, Array<Any?>) -> Any?

class AppContext(var reactContext: Context? = null)

abstract class Module {
  val appContext = AppContext()

  abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  var name = ""
  val functions = mutableMapOf<String, AsyncFunctionBody>()
  val contracts = mutableListOf<suspend AppContextActivityResultCaller.() -> Unit>()

  init { body() }

  fun Name(name: String) { this.name = name }
  /**
   * Ignores the argument array, so functions registered this way get no arguments.
   */
  fun Function(name: String, body: () -> Any?) { functions[name] = { _, _ -> body() } }
  fun AsyncFunction(name: String) = name
  infix fun String.Coroutine(body: AsyncFunctionBody) { functions[this] = body }
  fun RegisterActivityContracts(body: suspend AppContextActivityResultCaller.() -> Unit) { contracts += body }
}
