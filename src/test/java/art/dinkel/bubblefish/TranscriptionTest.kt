/*
 * Tests AudioGate's length and loudness limits at their edges. Also tests that WhisperNative
 * reports a file that is not a model by its path.
 */
package art.dinkel.bubblefish

import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranscriptionTest {
    @Test
    fun gatePassesSpeechLikeAudioAndRejectsSilenceAndShortClips() {
        // One second of a 440 Hz sine at 16 kHz peaks near 0.5, above the 0.01 floor, so it
        // passes.
        val tone = FloatArray(16_000) { 0.5f * sin(2 * PI * 440 * it / 16_000).toFloat() }
        assertNull(AudioGate.reject(tone))
        // A constant 0.005 is the whole peak, below 0.01, so the clip is too quiet.
        assertNotNull(AudioGate.reject(FloatArray(16_000) { 0.005f }))
        // 15,999 samples is one short of a second.
        assertNotNull(AudioGate.reject(tone.copyOf(15_999)))
        // The size check rejects the empty array before maxOf, which would throw on it.
        assertNotNull(AudioGate.reject(FloatArray(0)))
    }

    @Test
    fun transcribeNamesAFileThatIsNoModel() {
        // Any text file is expected to fail model loading, so transcribe must throw with this path
        // in its message.
        val file = File.createTempFile("no-model", ".bin").apply { writeText("no model"); deleteOnExit() }
        val error = runCatching { WhisperNative.transcribe(file.path, FloatArray(16_000), "de") }
        assertEquals("Not a whisper model: ${file.path}", error.exceptionOrNull()?.message)
    }
}
