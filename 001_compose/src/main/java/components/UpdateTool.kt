/*
 * Asks the application manager to update an entry's application, identified by its feed item's
 * application type and its channel id.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

suspend fun updateTool(
    manager: ApplicationManager,
    entry: ApplicationManagerModelLocalEntryModel
) {
    val applicationType = entry.feedItem.applicationType
    val channelId = entry.channelId
    manager.updateApplication(applicationType, channelId)
}
