/*
 * Runs an on-device, end-to-end check of native speech transcription. It finds a model file in
 * app-private storage and confirms its SHA-256, checks the device ABI and that the process is
 * 64-bit, and decodes a bundled WAV asset into float PCM. The samples must pass AudioGate before
 * WhisperNative transcribes them. The result is printed and sent as instrumentation status for the
 * host runner to read, and the transcript is then checked for two expected words.
 */
package art.dinkel.bubblefish

import android.os.Build
import android.os.Bundle
import android.os.Process
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import org.junit.Assert.*
import org.junit.Test

class WhisperDeviceTest {
    @Test
    fun transcribesRealLocalEnglishAudio() {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        val app = instrumentation.targetContext
        // The model path can be overridden with the instrumentation argument "modelPath";
        // otherwise a fixed file under filesDir is used.
        val path = InstrumentationRegistry.getArguments().getString("modelPath")
            ?: File(app.filesDir, "speech-models/test-model.bin").absolutePath
        // canonicalFile resolves ".." and symlinks first, so a path such as filesDir/../x fails
        // the prefix check below.
        val model = File(path).canonicalFile
        assertTrue(
            "Model must stay in app-private storage",
            model.path.startsWith("${app.filesDir.canonicalPath}${File.separator}"),
        )
        assertTrue(
            "Push a verified multilingual GGML model to app-private speech-models/test-model.bin",
            model.isFile,
        )
        // Hashes in 64 KiB chunks so a large model is never read fully into memory.
        val modelHash = FileInputStream(model).use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            // Formatter treats a negative Byte as unsigned for %x, so -1 becomes "ff" and each
            // byte yields exactly two digits.
            digest.digest().joinToString("") { "%02x".format(it) }
        }
        assertEquals(
            "Exact locally distributed tiny model",
            "be07e048e1e599ad46341c8d2a135645097a538221678b7acdd1b1919c6e1b21",
            modelHash,
        )

        // The ABI check runs only when an "expectedAbi" argument is supplied.
        InstrumentationRegistry.getArguments().getString("expectedAbi")
            ?.let { assertEquals(it, Build.SUPPORTED_ABIS.first()) }
        assertTrue("Native smoke requires a 64-bit process", Process.is64Bit())
        val wav = instrumentation.context.assets.open("jfk.wav").use { it.readBytes() }
        assertEquals(
            "Unmodified real JFK fixture",
            "59dfb9a4acb36fe2a2affc14bacbee2920ff435cb13cc314a08c13f66ba7860e",
            sha256(wav),
        )
        val buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        // Starts at 12, which skips the RIFF id, RIFF size and "WAVE" tag; each chunk after that
        // is a 4-char id plus a little-endian 4-byte size.
        var offset = 12
        var pcm: FloatArray? = null
        while (offset + 8 <= wav.size) {
            val name = String(wav, offset, 4, Charsets.US_ASCII)
            val size = buffer.getInt(offset + 4)
            if (name == "fmt ") {
                // Contract: PCM, mono, 16 kHz, signed 16-bit little endian.
                assertEquals(1, buffer.getShort(offset + 8).toInt())
                assertEquals(1, buffer.getShort(offset + 10).toInt())
                assertEquals(16_000, buffer.getInt(offset + 12))
                assertEquals(16, buffer.getShort(offset + 22).toInt())
            }
            if (name == "data") {
                // Two bytes per sample, and dividing by 32768 maps shorts into [-1, 1): 16384
                // becomes 0.5 and -32768 becomes -1.0.
                pcm = FloatArray(size / 2) { index ->
                    buffer.getShort(offset + 8 + index * 2) / 32_768.0f
                }
                break
            }
            // Chunks are padded to even length, so a 17-byte chunk advances 8 + 17 + 1 = 26.
            offset += 8 + size + size % 2
        }
        // Fails here if the file has no "data" chunk.
        val samples = checkNotNull(pcm)
        assertNull(AudioGate.reject(samples))

        val transcript = WhisperNative.transcribe(path, samples, "en")
        println("BUBBLEFISH_NATIVE_TRANSCRIPT=$transcript")
        instrumentation.sendStatus(0, Bundle().apply {
            putString(
                "stream",
                "\nBUBBLEFISH_NATIVE_ABI=${Build.SUPPORTED_ABIS.first()} " +
                    "process64=${Process.is64Bit()}\n" +
                    "BUBBLEFISH_NATIVE_MODEL_SHA256=$modelHash\n" +
                    "BUBBLEFISH_NATIVE_MODEL_PATH=${model.path}\n" +
                    "BUBBLEFISH_NATIVE_TRANSCRIPT=$transcript\n",
            )
        })
        // A loose word match tolerates small transcription differences.
        assertTrue(
            "Expected recognizable public JFK fixture, got: $transcript",
            transcript.contains("country", ignoreCase = true) &&
                transcript.contains("ask", ignoreCase = true),
        )
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
