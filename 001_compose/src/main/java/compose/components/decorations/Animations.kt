package compose.components.decorations

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.util.concurrent.atomic.AtomicBoolean

/** The duration of the UI's animations. */
private const val DEFAULT_ANIMATION_MILLIS = 200

/** The animation spec of the UI's animations. */
fun <T> defaultTween(): TweenSpec<T> = tween(DEFAULT_ANIMATION_MILLIS)

/**
 * Shows [content] fading and growing in while [visible], fading and shrinking out otherwise;
 * [onVisibilityChanged] is told each change of [visible] after the first composition.
 */
@Composable
fun FadeInOut(
    visible: Boolean,
    onVisibilityChanged: ((Boolean) -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
    val composed = remember { AtomicBoolean(false) }
    LaunchedEffect(visible) {
        if (composed.getAndSet(true)) onVisibilityChanged?.invoke(visible)
    }
    AnimatedVisibility(
        visible,
        modifier,
        enter = fadeIn(defaultTween()) + expandVertically(defaultTween()),
        exit = fadeOut(defaultTween()) + shrinkVertically(defaultTween()),
        content = content,
    )
}
