/*
 * Renders the review step for one scanned draft. The user edits the title and OCR text, picks an
 * image enhancement, and hands the edited values to caller-supplied callbacks for saving or for
 * export in one of four formats. The edit fields keep their own local copies of the title and
 * text. Those copies are filled from the draft and refilled whenever the draft's id or updatedAt
 * changes, so every callback receives what is on screen rather than the stored values. While
 * state.isWorking is true, a progress card showing workLabel is drawn over the content. With no
 * draft, only a spinner or an unavailable message appears.
 */
package za.co.welrevia.clearscanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File
import za.co.welrevia.clearscanner.export.ExportFormat
import za.co.welrevia.clearscanner.ocr.ImageEnhancement

/**
 * Keeps no data of its own beyond the two edit buffers; every save or export call passes the
 * current title and text as its first two arguments.
 */
@Composable
fun ReviewScreen(
    state: ScannerUiState,
    onBack: () -> Unit,
    onEnhancement: (ImageEnhancement) -> Unit,
    onSave: (String, String) -> Unit,
    onExport: (String, String, ExportFormat) -> Unit
) {
    val draft = state.draft

    // These edit buffers survive recomposition but not leaving the composition. They start empty
    // and are only filled once the effect below runs after the first composition.
    var title by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }

    // Keyed on id and updatedAt, so any change to either key reruns the effect and overwrites
    // unsaved edits in both fields. Null title or text becomes an empty string through orEmpty.
    LaunchedEffect(draft?.id, draft?.updatedAt) {
        title = draft?.title.orEmpty()
        text = draft?.extractedText.orEmpty()
    }

    // The effect above is registered before this early return, so when a draft later arrives the
    // fields are seeded without any extra step.
    if (draft == null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (state.isWorking) CircularProgressIndicator() else Text("Scan not available")
        }
        return
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onClick = onBack) { Text("‹ Back") }
                Spacer(Modifier.width(12.dp))
                BrandHeader(compact = true)
            }

            // This button and the "Save scan" button further down both call onSave with the same
            // buffers, so saving from either place gives the same result.
            Button(
                onClick = { onSave(title, text) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("SAVE")
            }

            Text(
                "Saves the cropped image and all edited OCR text to Saved scans.",
                style = MaterialTheme.typography.bodySmall
            )

            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF4D6))
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text("CONVERT DOCUMENT", color = WelreviaGreen, style = MaterialTheme.typography.titleLarge)
                    Text("Choose a file type, then select Save file or Share.")
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // weight(1f) on each button splits every row into two equal columns. Each
                        // click sends the current buffers together with its fixed format.
                        ExportButton(Modifier.weight(1f), "Excel (.xlsx)") {
                            onExport(title, text, ExportFormat.XLSX)
                        }
                        ExportButton(Modifier.weight(1f), "Word (.docx)") {
                            onExport(title, text, ExportFormat.DOCX)
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        ExportButton(Modifier.weight(1f), "PDF") {
                            onExport(title, text, ExportFormat.PDF)
                        }
                        ExportButton(Modifier.weight(1f), "CSV") {
                            onExport(title, text, ExportFormat.CSV)
                        }
                    }
                }
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                // The image is loaded from the file at draft.imagePath. ContentScale.Fit keeps the
                // whole page visible inside the fixed 280dp height.
                AsyncImage(
                    model = File(draft.imagePath),
                    contentDescription = "Scanned document",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(280.dp),
                    contentScale = ContentScale.Fit
                )
            }

            Text("Image enhancement", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip is shown per ImageEnhancement entry. Selection compares the draft's
                // stored enhancement string with the enum name, so the highlighted chip follows
                // the draft and not a local choice. Clicking a chip only calls onEnhancement.
                ImageEnhancement.entries.forEach { enhancement ->
                    FilterChip(
                        selected = draft.enhancement == enhancement.name,
                        onClick = { onEnhancement(enhancement) },
                        label = { Text(enhancement.label) }
                    )
                }
            }

            Text("Review and edit", style = MaterialTheme.typography.titleLarge)
            Text(
                "Offline OCR can misread cursive writing. Check the result before exporting.",
                style = MaterialTheme.typography.bodySmall
            )

            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Title") },
                singleLine = true
            )

            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Extracted text") },
                minLines = 10
            )

            Button(
                onClick = { onSave(title, text) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Save scan")
            }
            // The message depends only on whether backupFolderUri is null.
            Text(
                if (state.backupFolderUri == null) "Tip: select a backup folder on the home screen."
                else "Saved scans and exports are also copied to your backup folder.",
                style = MaterialTheme.typography.bodySmall
            )

            Spacer(Modifier.size(24.dp))
        }

        // The overlay comes after the scrolling column inside the Box, so it is drawn on top. The
        // buttons underneath are not disabled by this code.
        if (state.isWorking) {
            Card(modifier = Modifier.align(Alignment.Center).padding(32.dp)) {
                Column(modifier = Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(12.dp))
                    Text(state.workLabel)
                }
            }
        }
    }
}


/**
 * The caller's modifier is passed straight through, so a Row can apply weight to each button.
 */
@Composable
private fun ExportButton(modifier: Modifier, label: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = modifier) { Text(label) }
}
