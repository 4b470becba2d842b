@file:JvmName("ToolsListKt")

package components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.demo.localI18n
import compose.components.LinkButton
import jewel.unit
import kotlinx.coroutines.flow.sample
import org.xnap.commons.i18n.I18n

// Translation keys used by this file.
private lateinit var strings: Array<String>

@Composable
private fun ProgressBar(progress: ActionProgress) {
    val i18n: I18n = localI18n.current

    val progressState = progress.value.sample(100L).collectAsState(progress.value.value)

    val animatedProgress = remember { Animatable(progressState.value) }

    LaunchedEffect(progressState.value) {
        animatedProgress.animateTo(progressState.value, ProgressIndicatorDefaults.ProgressAnimationSpec)
    }

    val messageState = progress.state.collectAsState()

    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Text(title, weight(1f), style=body2)
            Text(
                messageState.value.title,
                Modifier.weight(1f),
                style = MaterialTheme.typography.body2
            )

            // Cancel button if cancelable
            if (messageState.value.isCancelable) {
                val cancelLabel = i18n.tr(strings[33])
                LinkButton(cancelLabel, { progress.cancel() })
            }
        }

        // Spacer 0.5 unit
        val padded = Modifier.padding(top = 0.5.unit).fillMaxWidth()

        // Rounded ends of half the stroke width
        val barShape = RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2)
        val clipped = padded.clip(barShape)

        if (progressState.value <= 0.0001f) {
            // Indeterminate
            LinearProgressIndicator(clipped)
        } else {
            // Determinate
            LinearProgressIndicator(animatedProgress.value, clipped)
        }
    }
}
