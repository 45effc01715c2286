// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), which runs only inside Google
// Play services: it holds the bitmap that the TextRecognizer stand-in hands to Tesseract.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
