package compose.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.WhatsNew
import compose.jewel.Container
import org.jsoup.Jsoup
import unnamed.APP_HORIZONTAL_PADDING

/** The HTML page of what is new in a version. */
@Composable
fun WhatsNew(whatsNew: WhatsNew, modifier: Modifier = Modifier) {
    val nodes = remember(whatsNew) { Jsoup.parseBodyFragment(whatsNew.fullHtml ?: "").body().childNodes() }
    Column(modifier.padding(horizontal = APP_HORIZONTAL_PADDING)) {
        Container(nodes)
    }
}
