package com.jetbrains.toolbox.datamodel

import java.time.Duration
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json

/** Download timeout used when the network settings give none. */
val DEFAULT_DOWNLOAD_TIMEOUT: Duration = Duration.ofMinutes(1)

/** Timestamp format of the settings files (ISO instant, UTC). */
val TOOLBOX_FORMATTER: DateTimeFormatter = DateTimeFormatter.ISO_INSTANT.withZone(ZoneOffset.UTC)

/**
 * Name of the directory under a custom data location that holds the tool's logs directory. No caller names
 * it, so it is empty: the logs directory is looked up directly under the data location.
 */
const val PLATFORM_NAME: String = ""

/** The project's JSON configuration (lenient, unknown keys ignored); the same object as [Jsonx]. */
val jsonx: Json get() = Jsonx
