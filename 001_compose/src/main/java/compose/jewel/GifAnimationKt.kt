/*
 * Plays an animation decoded by a Skia Codec. An animation object is remembered per codec, a
 * frame-clock loop passes each frame's time in nanoseconds to its frameCallback, and the Canvas
 * draws it scaled from the top-left corner.
 */
package compose.jewel

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.nativeCanvas
import org.jetbrains.skia.Codec

@Composable
fun GifAnimation(
    codec: Codec,
    scaleX: Float,
    scaleY: Float,
    modifier: Modifier = Modifier,
) {
    // Keyed on codec, so passing a different codec builds a fresh animation object.
    val gifAnimation = remember(codec) {
        GifAnimation(codec)
    }

    // Advance the animation on every frame for as long as it stays in composition
    LaunchedEffect(gifAnimation) {
        do {
            withFrameNanos {
                gifAnimation.frameCallback(it)
            }
        } while (true)
    }

    Canvas(modifier = modifier) {
        val cachedData = drawContext.size
        // Saving and restoring around the scale keeps it from affecting anything drawn afterwards.
        drawContext.canvas.save()

        drawContext.transform.scale(scaleX = scaleX, scaleY = scaleY, pivot = Offset.Zero)
        gifAnimation.draw(drawContext.canvas.nativeCanvas)
        drawContext.canvas.restore()
        drawContext.size = cachedData
    }
}
