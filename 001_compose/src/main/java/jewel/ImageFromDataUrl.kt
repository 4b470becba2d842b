/*
 * Turns a data URL into a Compose painter once for each URL and density, and draws it. When
 * parsing fails, it draws an empty Spacer with the same modifier instead, so the layout keeps its
 * slot.
 */
package jewel

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.unit.Density
import com.jetbrains.toolbox.DataUrl
import java.util.Base64
import org.jetbrains.skia.Image as SkiaImage
import org.tinylog.kotlin.Logger

/**
 * Shows the image held by a `data:` URL (an SVG or a raster image, Base64 or URL-encoded); shows nothing when
 * the URL holds no image that can be read.
 */
@Composable
fun ImageFromDataUrl(dataUrl: String, contentDescription: String?, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    // Density is a key because SVG painters are built for a given density. A change to either key
    // rebuilds the painter.
    val painter = remember(dataUrl, density) { painterFromDataUrl(dataUrl, density) }
    if (painter != null) {
        Image(painter, contentDescription, modifier)
    } else {
        Spacer(modifier)
    }
}

/**
 * Any exception, from a malformed header to bytes that cannot be decoded, is logged at debug level
 * and turned into null.
 */
private fun painterFromDataUrl(dataUrl: String, density: Density): Painter? = try {
    val comma = dataUrl.indexOf(',')
    // Example: for "data:image/png;base64,<payload>" the comma is at index 21. The header is then
    // "image/png;base64" and the data is everything after the comma.
    require(dataUrl.startsWith("data:") && comma > 0)
    val header = dataUrl.substring(5, comma)
    val data = dataUrl.substring(comma + 1)
    // The MIME decoder tolerates line breaks in the payload. Without ";base64", the data is
    // percent-decoded instead.
    val bytes = if (header.endsWith(";base64")) Base64.getMimeDecoder().decode(data)
    else DataUrl.percentDecode(data)
    // Only a media type that begins with "image/svg" goes to the SVG loader. Every other type is
    // handed to Skia, which reads the format from the bytes.
    if (header.startsWith("image/svg")) loadSvgPainter(bytes.inputStream(), density)
    else BitmapPainter(SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap())
} catch (e: Exception) {
    Logger.debug(e) { "Not an image data URL" }
    null
}
