package com.jetbrains.toolbox

/** The phase whose additional install steps run: after an install, or before an uninstall. */
enum class InstallStage { Install, Uninstall }
