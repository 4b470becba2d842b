package compose.components

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import jewel.Button
import unnamed.DIALOG_BACKGROUND
import unnamed.DIALOG_TEXT_COLOR
import unnamed.DIALOG_TITLE_COLOR

/** A modal question with two answers; dismissing it answers [onSecondaryAction]. */
@Composable
fun Dialog(
    title: String,
    text: String,
    onPrimaryAction: () -> Unit,
    primaryActionText: String,
    secondaryActionText: String,
    onSecondaryAction: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onSecondaryAction,
        confirmButton = { Button(text = primaryActionText, onClick = onPrimaryAction, isDefault = true) },
        dismissButton = { Button(text = secondaryActionText, onClick = onSecondaryAction) },
        title = { Text(title, color = DIALOG_TITLE_COLOR.current()) },
        text = { Text(text, color = DIALOG_TEXT_COLOR.current()) },
        backgroundColor = DIALOG_BACKGROUND.current(),
    )
}
