package art.dinkel.bubblefish

import kotlin.math.abs

/** Checks recorded audio (16 kHz mono, scaled to [-1, 1)) before it goes to transcription. */
object AudioGate {
    private const val SAMPLE_RATE = 16_000
    private const val MIN_PEAK = 0.01f

    /** Returns null when the samples are fit to transcribe, else a short reason. */
    fun reject(samples: FloatArray): String? = when {
        samples.size < SAMPLE_RATE -> "Aufnahme zu kurz"
        samples.maxOf { abs(it) } < MIN_PEAK -> "Aufnahme zu leise"
        else -> null
    }
}
