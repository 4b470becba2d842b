/*
 * Refreshes the handler's view of an entry using only its localItem.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry

suspend fun ApplicationHandler.refreshRenamedApplication(local: ApplicationManagerModelLocalEntry) {
    onApplicationRefresh(local.localItem)
}
