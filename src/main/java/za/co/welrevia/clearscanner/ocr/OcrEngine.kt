package za.co.welrevia.clearscanner.ocr

import android.net.Uri

/**
 * Recognises text from an image URI.
 * The engine is responsible for any pre-processing it needs.
 *
 * Implementations:
 *   - [MlKitHandwritingOcrEngine]  – on-device ML Kit
 */
interface OcrEngine {
    /**
     * Suspends until recognition finishes and returns the recognised text.
     */
    suspend fun recognize(imageUri: Uri): String
}
