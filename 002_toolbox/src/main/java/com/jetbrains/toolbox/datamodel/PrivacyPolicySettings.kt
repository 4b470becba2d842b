package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** Settings block of the privacy policy. */
@Serializable
class PrivacyPolicySettings
