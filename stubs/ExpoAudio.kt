// Stand-in for expo-audio: the recorder keeps the options it records with.
package expo.modules.audio

class AudioSource(val uri: String?, val headers: Map<String, String>?)

class RecordingOptions

class AudioRecorder {
  var options: RecordingOptions? = null

  fun startRecording(options: RecordingOptions) { this.options = options }
}
