package compose.jewel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Image

/** The frames of an animated image: [frameCallback] picks the frame of the moment, [draw] paints it. */
class GifAnimation(private val codec: Codec) {
    private val bitmap = Bitmap().apply { allocPixels(codec.imageInfo) }
    private val durations = codec.framesInfo.map { it.duration.coerceAtLeast(MIN_FRAME_MILLIS) }
    private val totalMillis = durations.sum()
    private var startNanos = -1L
    private var decodedFrame = -1

    // Read by draw, so the canvas that draws it is drawn again on every change
    private var frame by mutableStateOf(0)

    fun frameCallback(nanos: Long) {
        if (startNanos < 0) startNanos = nanos
        if (totalMillis <= 0) return
        var time = ((nanos - startNanos) / 1_000_000 % totalMillis).toInt()
        var index = 0
        while (time >= durations[index]) {
            time -= durations[index]
            index++
        }
        frame = index
    }

    fun draw(canvas: Canvas) {
        val index = frame
        if (index != decodedFrame) {
            codec.readPixels(bitmap, index)
            decodedFrame = index
        }
        canvas.drawImage(Image.makeFromBitmap(bitmap), 0f, 0f)
    }

    private companion object {
        const val MIN_FRAME_MILLIS = 20
    }
}
