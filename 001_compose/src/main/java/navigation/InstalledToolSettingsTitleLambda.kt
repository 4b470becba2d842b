/*
 * Builds the title of an installed tool's settings screen: it finds the local entry whose
 * application type and channel match the screen, and prefers a non-empty custom name over the
 * feed's name and version.
 */
package navigation

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

private class InstalledToolSettingsTitleLambda(private val containingCollection : List<ApplicationManagerModelLocalEntryModel>, private val settings : Screen.InstalledToolSettings) : () -> String{
    override fun invoke(): String {
        val markers = getMarkers()
        // first throws NoSuchElementException when no entry matches.
        val localEntry = containingCollection.first {
            it.feedItem.applicationType == settings.idAndChannel.applicationId && it.channelId == settings.idAndChannel.channelId
        }
        val name = localEntry.settings?.customName?.takeIf { name -> name.isNotEmpty() } ?: localEntry.feedItem.nameAndVersion
        if (markers == null) {
            Screen.setMarkers(IntArray(1))
        }
        return name
    }
}
