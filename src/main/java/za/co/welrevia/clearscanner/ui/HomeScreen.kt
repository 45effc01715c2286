/*
 * Renders the home screen: a header, a backup-folder card, and either an empty-state prompt or the
 * list of saved scans. All displayed data comes from the ScannerUiState passed in. The screen's
 * only state of its own is the remembered folder-picker launcher, and user actions leave the
 * screen through the callbacks. BackupCard switches its colour, wording and buttons on whether a
 * backup folder URI is set. ScanCard draws one scan's thumbnail, title, date and text preview.
 */
package za.co.welrevia.clearscanner.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File
import za.co.welrevia.clearscanner.data.ScanEntity
import za.co.welrevia.clearscanner.util.DateFormats

@Composable
fun HomeScreen(
    state: ScannerUiState,
    onNewScan: () -> Unit,
    onOpenScan: (String) -> Unit,
    onBackupFolder: (Uri) -> Unit,
    onClearBackup: () -> Unit
) {
    // OpenDocumentTree yields null when the user leaves the system picker without choosing, so
    // onBackupFolder fires only for a real selection; the launcher is registered during
    // composition, which is why it is created here and only launched from the card's button.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) onBackupFolder(uri)
    }

    Scaffold(
        floatingActionButton = {
            FloatingActionButton(
                onClick = onNewScan,
                containerColor = WelreviaGold
            ) { Icon(Icons.Default.Add, "New scan") }
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Column {
                    Text("ClearScanner", style = MaterialTheme.typography.headlineMedium)
                    Text(
                        "Private document scanner. No sign-in and no cloud processing.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            // Any non-null backupFolderUri counts as connected; launch(null) opens the picker
            // without a preset starting folder.
            item {
                BackupCard(
                    connected = state.backupFolderUri != null,
                    choose = { folderPicker.launch(null) },
                    clear = onClearBackup
                )
            }
            item { Text("Everything stays on this device.", style = MaterialTheme.typography.bodySmall) }
            item { Text("Recent scans", style = MaterialTheme.typography.titleMedium) }
            // The placeholder and the list are exclusive: with zero scans a single item is shown,
            // and its button calls the same onNewScan as the floating action button.
            if (state.scans.isEmpty()) {
                item {
                    Box(Modifier.fillMaxWidth().padding(vertical = 56.dp), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("No scans yet", style = MaterialTheme.typography.titleMedium)
                            Text("Use the camera or gallery to scan your first document.")
                            Spacer(Modifier.height(16.dp))
                            Button(onClick = onNewScan) { Text("Start scanning") }
                        }
                    }
                }
            } else {
                // Keying by scan id keeps each card's identity when scans are added, removed or
                // reordered; LazyColumn throws on duplicate keys, so ids must be unique within
                // state.scans. Only the id is passed to onOpenScan.
                items(state.scans, key = { it.id }) { scan ->
                    ScanCard(scan = scan, onClick = { onOpenScan(scan.id) })
                }
            }
        }
    }
}

/**
 * All visible differences follow from the single connected flag; Disconnect is composed only when
 * connected, so clear can be triggered only while a folder is set.
 */
@Composable
private fun BackupCard(connected: Boolean, choose: () -> Unit, clear: () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = if (connected) ColorTokens.backupConnected else ColorTokens.backupPending)) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(if (connected) "Backup folder connected" else "Choose a backup folder", style = MaterialTheme.typography.titleMedium)
            Text(
                if (connected) "New scans and exports are copied to your selected folder."
                else "Keep an extra copy in a folder you control. Nothing is uploaded to the cloud by this app.",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = choose) { Text(if (connected) "Change folder" else "Select folder") }
                if (connected) OutlinedButton(onClick = clear) { Text("Disconnect") }
            }
        }
    }
}

/**
 * Each card is clickable across its full width and shows a scan's stored image, title, last update
 * time and a short text excerpt.
 */
@Composable
private fun ScanCard(scan: ScanEntity, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick), elevation = CardDefaults.cardElevation(2.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Coil loads the thumbnail from the local file at imagePath, then crops it to fill a
            // 74dp square with rounded corners.
            AsyncImage(
                model = File(scan.imagePath),
                contentDescription = scan.title,
                modifier = Modifier.size(74.dp).clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop
            )
            // weight(1f) gives the text column whatever width remains after the thumbnail and its
            // 14dp gap.
            Column(Modifier.padding(start = 14.dp).weight(1f)) {
                Text(scan.title, style = MaterialTheme.typography.titleMedium)
                Text(DateFormats.display(scan.updatedAt), style = MaterialTheme.typography.bodySmall)
                // Newlines become spaces before the cut to 90 characters, so "Invoice\nTotal 120"
                // previews as "Invoice Total 120"; maxLines = 2 then caps how many lines the
                // wrapped excerpt can take.
                Text(scan.extractedText.replace('\n', ' ').take(90), style = MaterialTheme.typography.bodySmall, maxLines = 2)
            }
        }
    }
}
