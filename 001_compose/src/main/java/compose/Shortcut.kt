package compose

import compose.navigation.Hotkey

/** A keyboard shortcut registered with an [ApplicationWindow]. */
class Shortcut(val hotkey: Hotkey, val isOnPreviewEvent: Boolean, val action: () -> Unit)
