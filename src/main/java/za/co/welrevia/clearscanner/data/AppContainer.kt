package za.co.welrevia.clearscanner.data

import android.content.Context
import za.co.welrevia.clearscanner.export.ExportManager
import za.co.welrevia.clearscanner.ocr.ImagePreprocessor
import za.co.welrevia.clearscanner.ocr.MlKitHandwritingOcrEngine
import za.co.welrevia.clearscanner.ocr.OcrEngine
import za.co.welrevia.clearscanner.util.BackupManager
import za.co.welrevia.clearscanner.util.FileManager

/** Creates the app's services once and hands them to the view model and the screens. */
class AppContainer(context: Context) {
    val fileManager = FileManager(context)
    val backupManager = BackupManager(context)
    val repository = ScanRepository(context, backupManager)
    val preprocessor = ImagePreprocessor(context, fileManager)
    val ocrEngine: OcrEngine = MlKitHandwritingOcrEngine(context)
    val exportManager = ExportManager(context, backupManager)
}
