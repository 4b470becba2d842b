package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** Legacy per-channel settings block; kept so that old settings files still load. */
@Serializable
class ActiveApplicationSettings
