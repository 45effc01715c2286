/*
 * Immutable screen snapshot; the defaults describe an idle screen with no scans, draft, error or
 * backup folder.
 */
package za.co.welrevia.clearscanner.ui

import za.co.welrevia.clearscanner.data.ScanEntity

data class ScannerUiState(
    val scans: List<ScanEntity> = emptyList(),
    val draft: ScanEntity? = null,
    val isWorking: Boolean = false,
    val workLabel: String = "",
    val error: String? = null,
    val backupFolderUri: String? = null
)
