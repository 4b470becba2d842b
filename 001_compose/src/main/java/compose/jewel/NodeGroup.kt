package compose.jewel

import org.jsoup.nodes.Node

/**
 * Represents a group of nodes, which can be either a block-level group or an inline group.
 *
 * @property isBlock Indicates whether the group of nodes is a block-level element or an inline element.
 * @property nodes The list of `Node` objects belonging to this group.
 */
class NodeGroup(val isBlock: Boolean, val nodes: List<Node>)
