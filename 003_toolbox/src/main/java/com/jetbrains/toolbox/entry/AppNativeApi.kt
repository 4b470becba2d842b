package com.jetbrains.toolbox.entry

/**
 * What the running program offers to its host process: a message from a second instance of the program,
 * a URL to handle, the request to show the window, and whether the process ends once it is initialised.
 * The defaults do nothing: that is the api of a run that only performs the startup tasks.
 */
interface AppNativeApi {
  fun handleMessageFromSecondInstance(message: String) {}

  fun handleUrl(url: String) {}

  fun openWindow() {}

  fun shouldExitAfterInit(): Boolean = true
}
