/*
 * Downloads the FUS assistant document, processes it when present, and returns it unchanged.
 */
package com.jetbrains.toolbox

import java.util.Optional

import org.w3c.dom.Document

private suspend fun JetBrainsAnalyticsImpl.fetchFusAssistant(): Optional<Document> = downloadFUSAssistant().also {
  if (it.isPresent) processFUSAssistant(it.get())
}
