/*
 * Hosts the scanner's Compose interface: the activity builds the shared dependency container and
 * view model, and ScannerApp maps three navigation routes onto view-model calls. One-off events
 * from the view model become toasts, a jump back to home, or an export dialog. From that dialog an
 * export is either copied to a location the user picks through the system document picker or
 * handed to another app through a share chooser.
 */
package za.co.welrevia.clearscanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import za.co.welrevia.clearscanner.data.AppContainer
import za.co.welrevia.clearscanner.export.ExportResult
import za.co.welrevia.clearscanner.ui.CaptureScreen
import za.co.welrevia.clearscanner.ui.HomeScreen
import za.co.welrevia.clearscanner.ui.ReviewScreen
import za.co.welrevia.clearscanner.ui.ScannerEvent
import za.co.welrevia.clearscanner.ui.ScannerViewModel
import za.co.welrevia.clearscanner.ui.WelreviaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container is built on every onCreate, including after recreation, and takes the
        // application context so it does not hold the activity.
        val container = AppContainer(applicationContext)
        // ViewModelProvider returns the existing view model after a configuration change, so the
        // factory and its container are used only on first creation.
        val viewModel = ViewModelProvider(this, ScannerViewModel.Factory(container))[ScannerViewModel::class.java]
        setContent { WelreviaTheme { ScannerApp(viewModel, container) } }
    }
}

@Composable
fun ScannerApp(viewModel: ScannerViewModel, container: AppContainer) {
    val navController = rememberNavController()
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Plain remember, so an open export dialog is not restored if the activity is recreated.
    var pendingExport by remember { mutableStateOf<ExportResult?>(null) }
    // The saver flattens the export into a list of URI, MIME type and display name and rebuilds it
    // by position; a null value saves an empty list.
    var exportBeingSaved by rememberSaveable(stateSaver = listSaver<ExportResult?, Any>({ listOfNotNull(it?.uri, it?.mimeType, it?.displayName) }, { ExportResult(it[0] as Uri, it[1] as String, it[2] as String) })) { mutableStateOf(null) }
    // The export is held in exportBeingSaved because the launcher callback only receives the
    // picker result, not which export was chosen. It is saved with the activity, which the system
    // may recreate while the picker is open.
    val saveDocument = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
        val export = exportBeingSaved
        // The URI the user chose in the picker, absent if nothing was chosen.
        val destination = activityResult.data?.data
        // A cancelled picker gives a non-OK result, and then nothing is copied.
        if (activityResult.resultCode == Activity.RESULT_OK && export != null && destination != null) {
            // Any failure to open either stream or copy the bytes is caught and shown as a toast
            // instead of crashing.
            runCatching {
                (context.contentResolver.openInputStream(export.uri) ?: error("The export file could not be opened")).use { input ->
                    (context.contentResolver.openOutputStream(destination, "wt") ?: error("The selected file could not be opened for writing")).use { output ->
                        input.copyTo(output)
                    }
                }
            }.onSuccess { Toast.makeText(context, "Saved ${export.displayName}", Toast.LENGTH_LONG).show() }
                .onFailure { Toast.makeText(context, it.message ?: "Could not save the file", Toast.LENGTH_LONG).show() }
        }
        // Cleared on success, failure and cancel alike, so a later result cannot reuse an old
        // export.
        exportBeingSaved = null
    }
    // Keyed on Unit, so collection starts once and runs as long as ScannerApp stays in the
    // composition.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            when (event) {
                is ScannerEvent.Message -> Toast.makeText(context, event.text, Toast.LENGTH_SHORT).show()
                is ScannerEvent.GoHome -> navController.navigate("home") { popUpTo("home") { inclusive = true } }
                is ScannerEvent.Share -> pendingExport = event.result
            }
        }
    }
    // Navigation uses plain string routes, starting at home.
    NavHost(navController, startDestination = "home") {
        composable("home") {
            // A new scan clears the draft before opening capture, and a saved scan is loaded
            // before review opens.
            HomeScreen(state, { viewModel.clearDraft(); navController.navigate("capture") }, { id -> viewModel.loadScan(id); navController.navigate("review") }, viewModel::setBackupFolder, viewModel::clearBackupFolder)
        }
        composable("capture") {
            // After capture finishes, the capture entry is popped, so Back from review skips it.
            CaptureScreen(state, container.fileManager, { uri, crop -> viewModel.startScan(uri, crop) }, { navController.navigate("review") { popUpTo("capture") { inclusive = true } } }, { navController.popBackStack() })
        }
        composable("review") {
            // Saving from review always passes true as the third argument.
            ReviewScreen(state, { navController.popBackStack() }, viewModel::reprocess, { title, text -> viewModel.save(title, text, true) }, viewModel::export)
        }
    }
    // Shown while the state holds an error; both dismissing and OK clear it through the view
    // model.
    state.error?.let { error -> AlertDialog(viewModel::clearError, confirmButton = { TextButton(viewModel::clearError) { Text("OK") } }, title = { Text("Error") }, text = { Text(error) }) }
    pendingExport?.let { result ->
        AlertDialog(
            onDismissRequest = { pendingExport = null },
            confirmButton = {
                TextButton(onClick = {
                    exportBeingSaved = result
                    pendingExport = null
                    saveDocument.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        // Openable restricts the picker to locations that can be opened as a
                        // stream, which the copy needs.
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = result.mimeType
                        putExtra(Intent.EXTRA_TITLE, result.displayName)
                    })
                }) { Text("Save") }
            },
            dismissButton = { Row { TextButton({ pendingExport = null }) { Text("Close") }; TextButton({ pendingExport = null; share(context, result) }) { Text("Share") } } },
            title = { Text("${result.displayName} is ready") },
            text = { Text("Choose where to save the file or share it.") },
        )
    }
}

/**
 * Sends the export's content URI to another app through a chooser titled with its display name.
 */
private fun share(context: Context, result: ExportResult) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = result.mimeType
        putExtra(Intent.EXTRA_STREAM, result.uri)
        putExtra(Intent.EXTRA_TITLE, result.displayName)
        // Grants the receiving app read access to the content URI, which it would otherwise lack.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Share ${result.displayName}"))
}
