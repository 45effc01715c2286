/*
 * Lets the user pick a document image from the camera or gallery, then trim and rotate it before
 * passing the image Uri and crop settings to the caller. CaptureScreen holds saveable state for
 * the camera target, the chosen source and the crop, and picks one of three views each time it
 * composes: a progress view while work runs, the crop editor once a source is chosen, and
 * otherwise the source chooser. Camera and gallery results both go through acceptSource, which
 * clears the error and resets the crop before setting the source. The camera path checks the
 * permission first and asks for it when missing. When a draft exists and work has finished,
 * onProcessed is called.
 */
package za.co.welrevia.clearscanner.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import kotlin.math.max
import za.co.welrevia.clearscanner.ocr.CropSettings
import za.co.welrevia.clearscanner.util.FileManager

/**
 * The view is chosen by early returns in a fixed order: working state, then a selected source,
 * then the chooser. The launchers are registered before those returns, so they stay registered
 * whichever view is showing.
 */
@Composable
fun CaptureScreen(
    state: ScannerUiState,
    fileManager: FileManager,
    onImageReady: (Uri, CropSettings) -> Unit,
    onProcessed: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Saved with the activity, which the system may recreate while the camera app is open.
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // A non-null value switches the screen to the crop editor. "Choose another image" sets it back
    // to null.
    var selectedSource by rememberSaveable { mutableStateOf<Uri?>(null) }
    var cropSettings by rememberSaveable { mutableStateOf(CropSettings()) }
    // Uses plain remember, so an error message does not survive activity recreation. Only the
    // source chooser displays it.
    var localError by remember { mutableStateOf<String?>(null) }

    // TakePicture reports only a success flag, so the callback reads cameraUri, which startCamera
    // stores before launching.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            cameraUri?.let {
                acceptSource(it, { message -> localError = message }, { cropSettings = it }, { selectedSource = it })
            } ?: run {
                localError = "The camera image could not be opened."
            }
        } else {
            localError = "No camera image was saved. Please try again."
        }
    }
    // Creates the camera target and launches the camera, on the already-granted path and after a
    // granted request alike.
    fun startCamera() {
        // createCameraUri can throw; both callers wrap startCamera in runCatching so the failure
        // becomes localError.
        val uri = fileManager.createCameraUri()
        // Must be stored before launch; the result callback has no other way to learn which Uri
        // the camera wrote to.
        cameraUri = uri
        takePicture.launch(uri)
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // This branch runs after permission is granted on request.
            runCatching { startCamera() }.onFailure { localError = it.message ?: "The camera could not be opened." }
        } else {
            localError = "Camera permission is required to take a photo. You can still use the gallery."
        }
    }
    // GetContent yields null when the picker is cancelled, and then nothing changes and no error
    // is shown.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            acceptSource(it, { message -> localError = message }, { cropSettings = it }, { selectedSource = it })
        }
    }

    // Keyed on the draft id and isWorking, so the effect reruns when either changes. A draft that
    // is already present and idle when the screen opens triggers onProcessed right away.
    LaunchedEffect(state.draft?.id, state.isWorking) {
        if (state.draft != null && !state.isWorking) onProcessed()
    }

    if (state.isWorking) {
        ProcessingView(state.workLabel)
        return
    }

    // onConfirm reads selectedSource at click time rather than the captured source. Both hold the
    // same value while this editor is shown.
    selectedSource?.let { source ->
        NativeCropEditor(
            source = source,
            settings = cropSettings,
            onSettingsChanged = { cropSettings = it },
            onConfirm = { onImageReady(requireNotNull(selectedSource), cropSettings) },
            onChooseAnother = { selectedSource = null },
        )
        return
    }

    SourceChooser(
        error = localError,
        onCamera = {
            localError = null
            runCatching {
                // Only a denied check goes through the permission request; its launcher then calls
                // startCamera if permission is granted.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    startCamera()
                } else {
                    cameraPermission.launch(Manifest.permission.CAMERA)
                }
            }.onFailure { localError = it.message ?: "The camera could not be opened." }
        },
        onGallery = {
            localError = null
            runCatching { gallery.launch("image/*") }
                .onFailure { localError = it.message ?: "The gallery could not be opened." }
        },
        onBack = onBack,
    )
}

/**
 * Resetting to a fresh CropSettings means trims and rotation from a previous image never carry
 * over to a new one. The error is cleared first, so a successful pick hides any earlier failure
 * message.
 */
private fun acceptSource(
    uri: Uri,
    setError: (String?) -> Unit,
    setCrop: (CropSettings) -> Unit,
    setSource: (Uri) -> Unit,
) {
    setError(null)
    setCrop(CropSettings())
    setSource(uri)
}

@Composable
private fun SourceChooser(error: String?, onCamera: () -> Unit, onGallery: () -> Unit, onBack: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        BrandHeader()
        Spacer(Modifier.height(42.dp))
        Text("Choose a document", style = MaterialTheme.typography.headlineSmall)
        Text("Camera and gallery images stay on your phone.")
        // The error line and its spacer appear only when an error is set.
        error?.let { Spacer(Modifier.height(12.dp)); Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(28.dp))
        Button(onClick = onCamera, modifier = Modifier.fillMaxWidth()) { Text("Take a photo") }
        Spacer(Modifier.height(12.dp))
        Button(onClick = onGallery, modifier = Modifier.fillMaxWidth()) { Text("Choose from gallery") }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Back") }
    }
}

@Composable
private fun ProcessingView(label: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        BrandHeader()
        Spacer(Modifier.height(36.dp))
        CircularProgressIndicator(color = WelreviaGreen)
        Spacer(Modifier.height(16.dp))
        Text(label)
        Text("Processing securely on this phone", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun NativeCropEditor(
    source: Uri,
    settings: CropSettings,
    onSettingsChanged: (CropSettings) -> Unit,
    onConfirm: () -> Unit,
    onChooseAnother: () -> Unit,
) {
    // Width divided by height of the loaded image. It stays 1 until Coil reports the drawable and
    // is reset whenever the source changes, because source is the remember key.
    var sourceAspect by remember(source) { mutableStateOf(1f) }
    // A quarter turn swaps the preview's axes, so the fitted image is scaled up to fill the rotated box.
    val swapsAxes = settings.rotationDegrees % 180 != 0
    // Example: a 4000×3000 photo gives sourceAspect 1.333. At 90° the preview box uses 0.75, so
    // the box becomes taller than it is wide.
    val visibleAspect = if (swapsAxes) 1f / sourceAspect else sourceAspect
    // In that 0.75 box of width W, ContentScale.Fit draws the unrotated image W wide and 0.75W
    // tall. Turned 90°, it is 0.75W wide and W tall, and scaling by 1.333 makes it W by 1.333W,
    // which fills the box.
    val rotationScale = if (swapsAxes) max(sourceAspect, 1f / sourceAspect) else 1f

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BrandHeader(compact = true)
        Text("Crop and rotate", style = MaterialTheme.typography.headlineSmall)
        Text("Move the sliders to trim unwanted edges. The gold box exactly matches the area that will be scanned.")
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(visibleAspect.coerceAtLeast(0.1f)).clipToBounds().background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(
                model = source,
                contentDescription = "Document to crop",
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer(
                        scaleX = rotationScale,
                        scaleY = rotationScale,
                        rotationZ = settings.rotationDegrees.toFloat(),
                    ),
                onSuccess = { result ->
                    val drawable = result.result.drawable
                    if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                        sourceAspect = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat()
                    }
                },
                contentScale = ContentScale.Fit,
            )
            // Trims are fractions of the preview box, which already has the rotated shape.
            // Example: a 300 px wide box with left 0.1 and right 0.2 puts the edges at 30 px and
            // 240 px.
            Canvas(Modifier.matchParentSize()) {
                val left = settings.left * size.width
                val top = settings.top * size.height
                val right = (1f - settings.right) * size.width
                val bottom = (1f - settings.bottom) * size.height
                val shade = Color.Black.copy(alpha = .58f)
                // The top and bottom bands span the full width. The left and right bands cover
                // only the height between them, so the corners are not shaded twice.
                drawRect(shade, topLeft = Offset.Zero, size = Size(size.width, top))
                drawRect(shade, topLeft = Offset(0f, bottom), size = Size(size.width, size.height - bottom))
                drawRect(shade, topLeft = Offset(0f, top), size = Size(left, bottom - top))
                drawRect(shade, topLeft = Offset(right, top), size = Size(size.width - right, bottom - top))
                // The outline is drawn last so it sits above the shading.
                drawRect(
                    color = WelreviaGold,
                    topLeft = Offset(left, top),
                    size = Size(right - left, bottom - top),
                    style = Stroke(width = 3.dp.toPx()),
                )
            }
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = { onSettingsChanged(settings.copy(rotationDegrees = (settings.rotationDegrees + 270) % 360)) },
                modifier = Modifier.weight(1f),
            ) { Text("Rotate left") }
            OutlinedButton(
                onClick = { onSettingsChanged(settings.copy(rotationDegrees = (settings.rotationDegrees + 90) % 360)) },
                modifier = Modifier.weight(1f),
            ) { Text("Rotate right") }
        }
        Text("Rotation: ${settings.rotationDegrees}°", style = MaterialTheme.typography.bodySmall)

        // Each slider copies only its own edge, so the other trims and the rotation are kept.
        CropSlider("Trim left", settings.left) { onSettingsChanged(settings.copy(left = it)) }
        CropSlider("Trim right", settings.right) { onSettingsChanged(settings.copy(right = it)) }
        CropSlider("Trim top", settings.top) { onSettingsChanged(settings.copy(top = it)) }
        CropSlider("Trim bottom", settings.bottom) { onSettingsChanged(settings.copy(bottom = it)) }

        Button(onClick = onConfirm, modifier = Modifier.fillMaxWidth()) { Text("Process with this crop") }
        OutlinedButton(
            onClick = { onSettingsChanged(CropSettings(rotationDegrees = settings.rotationDegrees)) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Reset trim") }
        OutlinedButton(onClick = onChooseAnother, modifier = Modifier.fillMaxWidth()) { Text("Choose another image") }
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun CropSlider(label: String, value: Float, onValueChange: (Float) -> Unit) {
    Column {
        // The percentage is truncated, not rounded. For example, 0.129 shows as 12%.
        Text("$label: ${(value * 100).toInt()}%", style = MaterialTheme.typography.labelLarge)
        // Each side is capped at 0.35, so opposite trims add up to at most 0.7. That keeps right
        // above left and bottom above top, leaving at least 30% of each axis.
        Slider(value = value, onValueChange = onValueChange, valueRange = 0f..0.35f)
    }
}
