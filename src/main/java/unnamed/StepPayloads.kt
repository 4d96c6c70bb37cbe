/*
 * Declares the payloads and targets that step routing works on: UI events posted into a
 * presenter's state and shared flows, asset load counts, a logger that writes through
 * android.util.Log, camera identifiers that reject blank IDs, and a state holder that carries a
 * lock object, the current preview state and a publish callback.
 */
package unnamed

import android.util.Log
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

interface SuspendStep {
  suspend fun invokeSuspend(value: Any?): Any?
}

sealed class UiEvent

class ItemClickEvent : UiEvent()
class ItemLongClickEvent : UiEvent()
class ScreenEvent : UiEvent()

class AggregationPresenter {
  val _eventFlow = MutableStateFlow<UiEvent?>(null)
  val actionStep = MutableSharedFlow<Unit>()
}

class AssetInfo(val name: String, val detail: Any?)

data class AssetLoadResult(val assetInfo: AssetInfo, val successCount: Int, val failureCount: Int, val totalCount: Int)

enum class LogLevel(val priority: Int) { Warn(Log.WARN), None(Log.INFO) }

class Logger(val tag: String) {
  /**
   * Joins message, detail and error with single spaces and skips nulls; for example log("x", Warn,
   * null, 5) writes "x 5" at WARN priority under the logger's tag.
   */
  fun log(message: String, level: LogLevel, error: Throwable?, detail: Any?) =
    Log.println(level.priority, tag, listOfNotNull(message, detail, error).joinToString(" "))

  companion object {
    fun warn(message: String, detail: Any?) = Logger("unnamed").log(message, LogLevel.Warn, null, detail)
  }
}

class AppController(val logger: Logger) {
  class Holder(val controller: Any?)

  class AppLoaderTask(val holder: Holder)
}

class PipeRecord(val pipeId: String)

class CameraIdentifier(val cameraId: String) {
  /**
   * A blank ID such as " " fails require and throws IllegalArgumentException, so a
   * CameraIdentifier never holds a blank cameraId.
   */
  init { require(cameraId.isNotBlank()) }
}

fun createCameraIdentifier(cameraId: String, physicalId: String?, lensFacing: Int?) = CameraIdentifier(cameraId)

open class StateUpdate
class ShowPreviewUpdate(val surface: Any) : StateUpdate()
class CameraSurface
class PreviewState(val surface: CameraSurface)

class StateHolder(val publish: (StateUpdate) -> Unit) {
  val lock = Any()
  var _state: PreviewState? = null
}
