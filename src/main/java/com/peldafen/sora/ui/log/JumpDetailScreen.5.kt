package com.peldafen.sora.ui.log

import android.graphics.Bitmap
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.peldafen.sora.core.data.JumpEntity

@Composable
private fun DatePickerConfirmButton(
    state: DatePickerState,
    entity: JumpEntity,
    entityState: MutableState<JumpEntity>,
    datePickerVisible: MutableState<Boolean>
) {
    // With no date selected, the entity is left unchanged but the picker still closes.
    TextButton(onClick = {
        state.selectedDateMillis?.let { millis ->
            // Keep the time-of-day from the original jump
            val dayStart = millis - (millis % 86_400_000L)
            // The day length is 86_400_000 ms, so the remainder is the time since UTC midnight.
            // For example, startedAt 90_000_000 keeps 3_600_000, and a picked day of 172_800_000
            // gives 176_400_000.
            val timeOfDay = entity.startedAt % 86_400_000L
            entityState.value = entity.copy(startedAt = dayStart + timeOfDay)
        }
        datePickerVisible.value = false
    }) { Text("OK") }
}

@Composable
private fun DatePickerCancelButton(datePickerVisible: MutableState<Boolean>) {
    TextButton(onClick = { datePickerVisible.value = false }) { Text("Cancel") }
}

@Composable
private fun ColumnScope.DatePickerContent(state: DatePickerState) {
    DatePicker(state = state)
}

// Signature dialog actions

private fun hideSignatureDialog(state: MutableState<Boolean>) {
    state.value = false
}

private fun onSignatureSaved(
    model: JumpDetailViewModel,
    entity: JumpEntity,
    signatureState: MutableState<Boolean>,
    entityState: MutableState<JumpEntity>,
    bmp: Bitmap,
    name: String,
    licence: String
) {
    // The dialog closes before saving starts. The callback copies only the three signature fields
    // from the saved result onto the entity captured here.
    signatureState.value = false
    model.saveSignature(bmp, name, licence, entity) { saved ->
        entityState.value =
            entity.copy(
                signatureName = saved.signatureName,
                signatureLicence = saved.signatureLicence,
                signaturePath = saved.signaturePath
            )
    }
}

// Edit dialog handlers

private fun dismissEditDialog(state: MutableState<Boolean>) {
    state.value = false
}

// Delete-online handlers

private fun dismissDeleteOnline(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun DeleteOnlineButton(
    model: JumpDetailViewModel,
    showDeleteOnline: MutableState<Boolean>,
    message: MutableState<String>
) {
    // The dialog is hidden before the request. Whatever string the model returns replaces the
    // message.
    TextButton(onClick = {
        showDeleteOnline.value = false
        model.deleteOnline { result -> message.value = result }
    }) { Text("Delete online") }
}

@Composable
private fun DeleteOnlineCancelButton(showDeleteOnline: MutableState<Boolean>) {
    TextButton(onClick = { showDeleteOnline.value = false }) { Text("Cancel") }
}

// Delete-confirm handlers

@Composable
private fun DeleteConfirmText(entity: JumpEntity) {
    Text("Delete jump #${entity.jumpNumber}?")
}

@Composable
private fun ConfirmDeleteButton(
    model: JumpDetailViewModel,
    onConfirm: () -> Unit,
    showConfirmDelete: MutableState<Boolean>
) {
    // onConfirm goes to the model rather than being called here, so the model decides when it
    // runs.
    TextButton(onClick = {
        showConfirmDelete.value = false
        model.delete(onConfirm)
    }) { Text("Delete") }
}

private fun dismissConfirmDelete(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun ConfirmDeleteCancelButton(showConfirmDelete: MutableState<Boolean>) {
    TextButton(onClick = { showConfirmDelete.value = false }) { Text("Cancel") }
}
