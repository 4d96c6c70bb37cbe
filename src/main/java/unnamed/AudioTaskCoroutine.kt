/*
 * Registers two asynchronous JavaScript functions on a module named "AudioRecorder", and both go
 * through one AsyncFunctionBody class that chooses its work by a case index. Case 0 builds request
 * headers from the source URI's scheme and then reads the source's bytes inside Dispatchers.IO
 * through FetchTask. Any other index checks the RECORD_AUDIO permission and then starts the given
 * recorder with its options. FetchTask reads a local file directly for any scheme other than http
 * or https, and otherwise opens a URL connection that carries the headers and the timeout.
 */
package unnamed

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import expo.modules.audio.AudioRecorder
import expo.modules.audio.AudioSource
import expo.modules.audio.RecordingOptions
import expo.modules.kotlin.modules.AsyncFunctionBody
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Picks a data source for the audio source's URI and loads it on the IO dispatcher. */
private suspend fun AudioRecorderModule.prepareSource(
  scope: CoroutineScope,
  arguments: Array<Any?>,
) {
  val source = arguments[0]
  val volume = (arguments[1] as Number).toDouble()
  // A source with a null URI returns here and nothing is loaded; if argument 0 is not an
  // AudioSource, the cast throws ClassCastException.
  val uri = (source as AudioSource).uri ?: return
  val scheme = Uri.parse(uri).scheme
  // Remote URIs send the caller's headers, with null becoming an empty map, and every other scheme
  // sends a fixed User-Agent map; both paths use a 15 second timeout.
  val headers = if (scheme == "http" || scheme == "https") fetchHeaders(source.headers) else {
    Headers(localHeaders(), 15)
  }
  // FetchTask runs as the block of withContext, so the blocking file or network read happens on
  // the IO dispatcher.
  withContext(Dispatchers.IO, FetchTask(uri, headers))
}

/** Checks the module state and prepares the recorder with the given options. */
private suspend fun AudioRecorderModule.startRecording(
  scope: CoroutineScope,
  arguments: Array<Any?>,
) {
  val recorder = arguments[0] as AudioRecorder
  val options = arguments[1] as RecordingOptions
  // The check runs before the recorder is touched, so a missing permission throws
  // SecurityException and recording never starts.
  AudioRecorderModule.checkRecordingPermission(this)
  recorder.startRecording(options)
}

class AudioTaskCoroutine(val caseIndex: Int, val module: AudioRecorderModule) : AsyncFunctionBody {
  /**
   * Index 0 selects prepareSource, and every other value, not only 1, selects startRecording.
   */
  override suspend fun invoke(scope: CoroutineScope, arguments: Array<Any?>) = when (caseIndex) {
    0 -> module.prepareSource(scope, arguments)
    else -> module.startRecording(scope, arguments)
  }
}

class AudioRecorderModule : Module() {
  fun fetchHeaders(headers: Map<String, String>?) = Headers(headers.orEmpty(), 15)

  fun localHeaders() = mapOf("User-Agent" to "AudioRecorderModule")

  override fun definition() = ModuleDefinition {
    Name("AudioRecorder")
    AsyncFunction("prepareSource") Coroutine AudioTaskCoroutine(0, this@AudioRecorderModule)
    AsyncFunction("startRecording") Coroutine AudioTaskCoroutine(1, this@AudioRecorderModule)
  }

  companion object {
    fun checkRecordingPermission(module: AudioRecorderModule) {
      // The !! throws NullPointerException when no React context is attached.
      val granted = module.appContext.reactContext!!.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
      if (!granted) throw SecurityException("RECORD_AUDIO is not granted")
    }
  }
}

class Headers(val values: Map<String, String>, val timeoutSeconds: Int)

class FetchTask(val uri: String, val headers: Headers) : suspend (CoroutineScope) -> ByteArray {
  override suspend fun invoke(scope: CoroutineScope): ByteArray {
    val parsed = Uri.parse(uri)
    if (parsed.scheme != "http" && parsed.scheme != "https") return File(parsed.path!!).readBytes()
    val connection = URL(uri).openConnection()
    // Seconds become milliseconds, so 15 gives 15000; only the read timeout is set from this
    // value.
    connection.readTimeout = headers.timeoutSeconds * 1000
    headers.values.forEach(connection::setRequestProperty)
    // The whole body is read into memory, and use closes the stream afterwards.
    return connection.getInputStream().use { it.readBytes() }
  }
}
