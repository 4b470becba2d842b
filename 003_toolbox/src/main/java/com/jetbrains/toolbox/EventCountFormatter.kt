/*
 * Formats a chunk as its event count, so five events give "5".
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Chunk

private object EventCountFormatter : (Chunk) -> CharSequence {
  override fun invoke(chunk: Chunk): CharSequence = chunk.events.size.toString()
}
