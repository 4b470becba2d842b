package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** Archive or installer format of a feed package; it selects the extractor and the launcher. */
@Serializable
enum class ApplicationPackageType {
    Unknown,
    Zip,
    TarGz,
    Nsis,
    Dmg,
    AppImage,
    Run,
    Copy,
}
