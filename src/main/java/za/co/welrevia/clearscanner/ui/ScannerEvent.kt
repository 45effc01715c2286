/*
 * One-off events: navigate home, show a text message, or share an export result.
 */
package za.co.welrevia.clearscanner.ui

import za.co.welrevia.clearscanner.export.ExportResult

sealed interface ScannerEvent {
    data object GoHome : ScannerEvent
    data class Message(val text: String) : ScannerEvent
    data class Share(val result: ExportResult) : ScannerEvent
}
