// Stand-in for ML Kit's Latin script options (com.google.mlkit:text-recognition); the recognizer
// stand-in reads English with Tesseract.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
