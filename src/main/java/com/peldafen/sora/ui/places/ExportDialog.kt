package com.peldafen.sora.ui.places

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.peldafen.sora.core.places.io.ExportFormat

/**
 * Picks a file format for [request] and either saves the file where the user chooses or shares
 * it (through the FileProvider, as ACTION_SEND).
 */
@Composable
fun ExportDialog(vm: PlacesViewModel, request: ExportRequest, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var format by rememberSaveable { mutableStateOf(ExportFormat.GPX) }
    // The document picker suggests "<name>.<ext>"; its result is written by the view model.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(format.mime)) { uri ->
        if (uri != null) vm.saveTo(uri, request.name, request.places, format)
        onDismiss()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Export “${request.name}”") },
        text = {
            Column {
                Text(
                    "${request.places.size} placemark${if (request.places.size == 1) "" else "s"}",
                    style = MaterialTheme.typography.bodySmall,
                )
                ExportFormat.entries.forEach { f ->
                    Row(
                        Modifier.fillMaxWidth().selectable(selected = f == format, onClick = { format = f }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = f == format, onClick = { format = f })
                        Text(f.label)
                    }
                }
            }
        },
        confirmButton = {
            Row {
                TextButton(onClick = onDismiss, content = PlacesSheetSingletons.cancelButton)
                TextButton(
                    onClick = { saver.launch("${request.name}.${format.extension}") },
                    content = PlacesSheetSingletons.saveToFileButton,
                )
                TextButton(
                    onClick = {
                        vm.share(context, request.name, request.places, format)
                        onDismiss()
                    },
                    content = PlacesSheetSingletons.shareButton,
                )
            }
        },
    )
}
