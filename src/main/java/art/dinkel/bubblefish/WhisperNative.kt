/*
 * Transcribes audio samples offline by loading a whisper model from a file path and joining the
 * text segments it returns.
 */
package art.dinkel.bubblefish

import io.github.givimad.whisperjni.WhisperFullParams
import io.github.givimad.whisperjni.WhisperJNI
import java.nio.file.Paths

/** Offline transcription with whisper.cpp, through the whisper-jni package. */
object WhisperNative {
    /**
     * The lazy block loads the native library once, on first use, before the first WhisperJNI
     * instance exists.
     */
    private val whisper by lazy {
        WhisperJNI.loadLibrary()
        WhisperJNI()
    }

    fun transcribe(modelPath: String, samples: FloatArray, language: String): String {
        // A null result becomes an error naming the path, which the test matches exactly.
        val context = whisper.init(Paths.get(modelPath))
            ?: throw IllegalArgumentException("Not a whisper model: $modelPath")
        // use closes the native context on both return and throw.
        context.use {
            val params = WhisperFullParams().apply { this.language = language }
            val result = whisper.full(it, params, samples, samples.size)
            check(result == 0) { "whisper.cpp failed ($result) on $modelPath" }
            // Segments are joined with no separator, so zero segments yield "".
            return (0 until whisper.fullNSegments(it)).joinToString("") { i ->
                whisper.fullGetSegmentText(it, i)
            }
        }
    }
}
