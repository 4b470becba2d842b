/*
 * Adapts a DOM NodeList into an index-to-node function, where out-of-range indexes give null from
 * item.
 */
package com.jetbrains.toolbox

import org.w3c.dom.Node
import org.w3c.dom.NodeList

private class ServiceNodeLookup(private val services: NodeList) : (Int) -> Node? {
  override fun invoke(index: Int): Node? = services.item(index)
}
