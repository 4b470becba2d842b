package com.jetbrains.toolbox

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale
import java.util.UUID

/**
 * Retrieves the user ID for the current machine.
 * Generates and stores a new one if none is stored.
 * @return The user ID as a string.
 */
fun userIdOnMachine(): String {
  val prefs = PlatformProperties.instance
  return prefs.getProperty("", userIdsStrings[4]) ?: run {
    UUID.randomUUID().toString().also { PlatformProperties.instance.setProperty("", userIdsStrings[3], it) }
  }
}

/**
 * Retrieves the device ID for the current machine.
 * Generates the ID if it does not exist or if the current one is invalid.
 * @return The device ID as a string.
 */
fun deviceId(): String {
  return PlatformProperties.instance.getProperty("", userIdsStrings[6])?.takeIf { deviceIdIsValid(it) } ?: generateDeviceId()
}

/**
 * Checks if a device ID is valid.
 * @param deviceId The device ID to check.
 * @return True if the device ID is valid, false otherwise.
 */
private fun deviceIdIsValid(deviceId: String): Boolean = deviceId.matches(userIdsStrings[0].toRegex())

/**
 * Generates a new device ID and saves it to the preferences.
 * @return The generated device ID as a string.
 */
private fun generateDeviceId(): String {
  val date = LocalDate.now().format(
    DateTimeFormatter
      .ofPattern(userIdsStrings[2], Locale.US)
      .withDecimalStyle(DecimalStyle.STANDARD)
  ).takeIf { it.matches(userIdsStrings[5].toRegex()) } ?: userIdsStrings[8]
  // Construct the device ID.
  val deviceId = date + when {
    OS.isWindows() -> 1
    OS.isMac() -> 2
    OS.isLinux() -> 3
    else -> 0
  } + UUID.randomUUID()

  PlatformProperties.instance.setProperty("", userIdsStrings[1], deviceId)

  return deviceId
}

private val userIdsStrings: Array<String> = arrayOf("]<1d1f(C*8h,C<xh", "]**>:e'B qs1p%$", "q!uDCJdemfyLsvj0ozg", "ZU_&+>x{M,aQh@o'iGp%<?!s", "ZU_&+(/bj;2ki8w-c-;1", "48?KDg\",EZev'H", "ZU_&+(/bj;2ki8w-c-;14'", "LXN>E1sp+*\u0019*Ri-U>%t2(C7;-g^z,js", "", "", "")
