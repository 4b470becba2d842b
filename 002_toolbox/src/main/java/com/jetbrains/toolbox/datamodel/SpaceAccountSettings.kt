package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** Internal (developer) settings block of Space accounts. */
@Serializable
class SpaceAccountSettings
