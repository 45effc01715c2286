/*
 * Holds the scanner screen's state and turns user actions into background work. startScan and
 * reprocess run the preprocessor and then the OCR engine, loadScan opens a stored scan, and save
 * and export write the edited draft to the repository. All screen state lives in one
 * ScannerUiState flow that init keeps in step with the repository's scan list and the backup
 * folder. One-off messages, navigation and share requests go out on the events flow instead.
 * Suspending work goes through runWorking, and reprocess only acts after startScan or loadScan has
 * set originalSource.
 */
package za.co.welrevia.clearscanner.ui

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import za.co.welrevia.clearscanner.data.AppContainer
import za.co.welrevia.clearscanner.data.ScanEntity
import za.co.welrevia.clearscanner.export.ExportFormat
import za.co.welrevia.clearscanner.ocr.CropSettings
import za.co.welrevia.clearscanner.ocr.ImageEnhancement

class ScannerViewModel(private val container: AppContainer) : ViewModel() {
    private val _state = MutableStateFlow(ScannerUiState())
    val state: StateFlow<ScannerUiState> = _state.asStateFlow()
    /**
     * With no replay, an event emitted while nothing is collecting is dropped, so messages only
     * reach a screen that is already listening.
     */
    private val _events = MutableSharedFlow<ScannerEvent>()
    val events: SharedFlow<ScannerEvent> = _events.asSharedFlow()
    // Source image and crop of the open draft, kept so it can be reprocessed with another enhancement.
    private var originalSource: Uri? = null
    private var originalCrop: CropSettings = CropSettings()

    /**
     * Both collectors run for the ViewModel's lifetime, and each copy changes only its own field,
     * so neither overwrites the other's data.
     */
    init {
        viewModelScope.launch {
            container.repository.scans.collect { scans ->
                _state.update { it.copy(scans = scans) }
            }
        }

        viewModelScope.launch {
            container.backupManager.folderUri.collect { uri ->
                _state.update { it.copy(backupFolderUri = uri) }
            }
        }
    }

    fun startScan(
        source: Uri,
        crop: CropSettings = CropSettings(),
        enhancement: ImageEnhancement = ImageEnhancement.DOCUMENT,
    ) {
        // The id is fixed before the coroutine starts and goes to the preprocessor; reprocess
        // later passes the draft's same id.
        val id = UUID.randomUUID().toString()
        originalSource = source
        originalCrop = crop
        viewModelScope.launch {
            runWorking("Enhancing image and reading handwriting…") {
                val optimized = container.preprocessor.process(source, enhancement, id, crop)
                val result = container.ocrEngine.recognize(optimized.uri)
                val now = System.currentTimeMillis()
                // The title counts the saved scans when OCR finishes: with 2 saved scans the draft
                // becomes "Scan 3".
                _state.update { current ->
                    current.copy(draft = ScanEntity(
                        id = id,
                        title = "Scan ${current.scans.size + 1}",
                        extractedText = result,
                        imagePath = optimized.file.absolutePath,
                        enhancement = enhancement.name,
                        createdAt = now,
                        updatedAt = now,
                    ))
                }
            }
        }
    }

    fun loadScan(id: String) {
        viewModelScope.launch {
            runWorking("Opening scan…") {
                val scan = container.repository.get(id) ?: error("Scan was not found")
                // The stored image path is the processed output, so a later reprocess starts from
                // that image with a default crop.
                originalSource = container.fileManager.contentUri(File(scan.imagePath))
                originalCrop = CropSettings()
                _state.update { it.copy(draft = scan) }
            }
        }
    }

    fun clearDraft() {
        originalSource = null
        originalCrop = CropSettings()
        _state.update { it.copy(draft = null, isWorking = false, error = null) }
    }

    fun reprocess(enhancement: ImageEnhancement) {
        // Without an open draft or a remembered source, the call does nothing and shows no error.
        val current = _state.value.draft ?: return
        val source = originalSource ?: return
        viewModelScope.launch {
            runWorking("Applying ${enhancement.label.lowercase()} enhancement and running OCR…") {
                val optimized = container.preprocessor.process(source, enhancement, current.id, originalCrop)
                val result = container.ocrEngine.recognize(optimized.uri)
                // The draft captured before launch is what gets copied, so any draft change made
                // while this runs is replaced.
                _state.update {
                    it.copy(draft = current.copy(
                        extractedText = result,
                        imagePath = optimized.file.absolutePath,
                        enhancement = enhancement.name,
                        updatedAt = System.currentTimeMillis(),
                    ))
                }
            }
        }
    }

    fun save(title: String, text: String, returnHome: Boolean = false) {
        viewModelScope.launch {
            runWorking("Saving scan and backup…") {
                val updated = updatedDraft(title, text)
                container.repository.save(updated)
                _state.update { it.copy(draft = updated) }
                // The wording only checks whether a backup folder URI is set; it reads no result
                // from save.
                _events.emit(ScannerEvent.Message(if (_state.value.backupFolderUri == null) "Scan saved" else "Scan saved and backed up"))
                // GoHome is sent after the message, so the message is emitted first.
                if (returnHome) _events.emit(ScannerEvent.GoHome)
            }
        }
    }

    fun export(title: String, text: String, format: ExportFormat) {
        viewModelScope.launch {
            runWorking("Creating ${format.label} file…") {
                val updated = updatedDraft(title, text)
                // The scan is saved before exporting, so the shared file matches the stored scan.
                container.repository.save(updated)
                _state.update { it.copy(draft = updated) }
                _events.emit(ScannerEvent.Share(container.exportManager.export(updated, format)))
            }
        }
    }

    fun setBackupFolder(uri: Uri) {
        // Exceptions from rememberFolder become the error text; success emits in a coroutine
        // because emit suspends.
        runCatching { container.backupManager.rememberFolder(uri) }
            .onSuccess { viewModelScope.launch { _events.emit(ScannerEvent.Message("Backup folder connected")) } }
            .onFailure { error -> _state.update { it.copy(error = error.message ?: "Could not use that folder") } }
    }

    fun clearBackupFolder() {
        container.backupManager.clearFolder()
        viewModelScope.launch { _events.emit(ScannerEvent.Message("Backup folder disconnected")) }
    }

    fun clearError() { _state.update { it.copy(error = null) } }

    private fun updatedDraft(title: String, text: String): ScanEntity {
        // The thrown error is caught by runWorking and shown as "No scan is open". A title of only
        // spaces becomes "Untitled scan".
        val current = _state.value.draft ?: error("No scan is open")
        return current.copy(title = title.trim().ifBlank { "Untitled scan" }, extractedText = text, updatedAt = System.currentTimeMillis())
    }

    // Shows the working label while the block runs and turns any failure into the error message.
    private suspend fun runWorking(label: String, block: suspend () -> Unit) {
        _state.update { it.copy(isWorking = true, workLabel = label, error = null) }
        // A failure stops the block at that point and puts its message, or a fallback, into error.
        try { block() } catch (throwable: Throwable) {
            _state.update { it.copy(error = throwable.message ?: "Something went wrong") }
        } finally {
            // This runs on success and failure alike, so the busy flag and label are always
            // cleared.
            _state.update { it.copy(isWorking = false, workLabel = "") }
        }
    }

    /**
     * create ignores modelClass and always builds a ScannerViewModel, hence the unchecked cast.
     */
    class Factory(private val container: AppContainer) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ScannerViewModel(container) as T
    }
}
