/*
 * Pairs the source and target screens of a move with an event generator.
 */
package navigation

import com.jetbrains.toolbox.analytics.EventGenerator

data class NavigationContext(
    val from: Screen,
    val to: Screen,
    val generator: EventGenerator,
)
