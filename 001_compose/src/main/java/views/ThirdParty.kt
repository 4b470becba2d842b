/*
 * Reads the bundled third-party-libraries.json once and lists each library by name and version,
 * with its license shown under it.
 */
package views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.datamodel.ThirdPartyLibraries
import com.jetbrains.toolbox.datamodel.parseThirdPartyLibraries
import components.layout.View
import compose.components.Link
import compose.components.decorations.SecondaryText
import jewel.unit

/** The third-party software this application is built with, read from the third-party-libraries.json resource. */
@Composable
fun ThirdParty() {
    // Parsed once and kept by remember across recompositions. If the resource is missing,
    // getResource returns null, the chain ends in orEmpty, and the screen lists nothing.
    val libraries = remember {
        ThirdPartyLibraries::class.java.getResource("/third-party-libraries.json")?.readText()?.let(::parseThirdPartyLibraries).orEmpty()
    }
    View {
        // The libraries are spaced 1.unit, which is 8 dp, apart.
        Column(verticalArrangement = Arrangement.spacedBy(1.unit)) {
            libraries.forEach { library ->
                Column {
                    Text("${library.name} ${library.version}", style = MaterialTheme.typography.subtitle1)
                    // A license with an empty url is shown as plain secondary text. A license with
                    // a url becomes a link to it.
                    if (library.license.url.isEmpty()) {
                        SecondaryText(library.license.name)
                    } else {
                        Link(library.license.name, url = library.license.url)
                    }
                }
            }
        }
    }
}
