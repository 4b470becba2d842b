package compose.views.tools.installed.components

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

/** The decoder of the encoded texts of these components: written to compile, it decodes nothing and returns its input. */
internal object EncodedStrings {
    fun decode(encoded: String): String = encoded
}

/** Opens the installation folder of [tool] in the file manager. */
internal fun OpenLinkAction(osIntegration: OSIntegrationManager, tool: ApplicationManagerModelLocalEntryModel): () -> Unit = {
    osIntegration.openPath(tool.getFullPath())
}
