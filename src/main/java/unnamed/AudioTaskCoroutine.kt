package unnamed

import android.net.Uri
import expo.modules.audio.AudioRecorder
import expo.modules.audio.AudioSource
import expo.modules.audio.RecordingOptions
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
  val uri = (source as AudioSource).uri ?: return
  val scheme = Uri.parse(uri).scheme
  // Only http and https URIs get headers from the source; any other scheme, or none, uses local
  // headers.
  val userAgent = if (scheme == "http" || scheme == "https") fetchHeaders(source.headers) else {
    Headers(localHeaders(), 15)
  }
  withContext(Dispatchers.IO, FetchTask(uri, userAgent, null))
}

/** Checks the module state and prepares the recorder with the given options. */
private suspend fun AudioRecorderModule.startRecording(
  scope: CoroutineScope,
  arguments: Array<Any?>,
) {
  val recorder = arguments[0]
  val options = arguments[1] as RecordingOptions
  recorder as AudioRecorder
  // The check comes first: if it throws, the recorder is never started.
  AudioRecorderModule.checkRecordingPermission(this)
  recorder.startRecording(options)
}
