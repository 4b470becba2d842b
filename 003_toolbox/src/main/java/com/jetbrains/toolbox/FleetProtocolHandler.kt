/*
 * Handles URIs whose host is "fleet" by making sure a local build of the version named in the
 * query exists, then passing the URI to a running instance of that build or starting a new one.
 * handle first waits for local detection, and for any in-progress install of that version. Only
 * after that does it fall back to tryInstall, which waits for the remote feed and then installs,
 * opens a web page or shows an error. getRunning finds a running instance by matching process IDs
 * against file names in a per-user runtime directory. That file holds the port and secret that
 * startFleetIfRequired uses to send an open-URL request over a loopback socket.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.ModelUpdateReason.INSTALL_VIA_LINK
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fleet.OpenUrlRequest
import com.jetbrains.toolbox.fleet.ProcData
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import java.net.Socket
import java.net.URI
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

class FleetProtocolHandler(
  private val locals: LocalApplications,
  private val remote: RemoteApplications,
  private val pendingActions: ApplicationPendingActions,
  private val notifications: Notifications,
  private val uiGlobalState: UIGlobalState,
  private val fleetManager: FleetManager,
  private val applicationManager: ApplicationManager,
  private val osIntegrationManager: OSIntegrationManager,
) : ProtocolHandler {
  override fun canHandle(uri: URI): Boolean {
    return uri.host == "fleet"
  }

  override suspend fun handle(uri: URI) {
    val params = uri.parseQuery()
    // A URI without a version query parameter is dropped with no message.
    val version = params["version"] ?: return
    locals.awaitInitialDetection()
    // If no matching build is found yet, refresh the list, and when that version is already
    // installing, show the window and wait for the pending action so the second lookup below can
    // find the result.
    if (fleetManager.findRequiredBuild(version) == null) {
      applicationManager.scheduleApplicationsListRefresh(INSTALL_VIA_LINK)
      fleetManager.getInstalling(version)?.let {
        uiGlobalState.showWindow()
        pendingActions.isUnderProgress(it)?.awaitFinish()
      }
    }
    val result = fleetManager.findRequiredBuild(version) ?: tryInstall(version)
    result?.let { startFleetIfRequired(result, uri) }
  }

  private suspend fun tryInstall(version: String): LocalFeedItem? {
    remote.awaitFirstFeedUpdate()
    Logger.info("Trying to install $version")
    // A version missing from the remote feed can't be installed; with no build known anywhere the
    // browser page opens, otherwise an error notification names the version.
    if (fleetManager.getRemote(version) == null) {
      if (!fleetManager.isAnyBuildExists()) {
        osIntegrationManager.openUrl("https://www.jetbrains.com/fleet/early-access/")
        Logger.info("Opening Fleet Early Access page in browser as no Fleet installations found, required $version")
        return null
      }
      if (fleetManager.isAnyLocalBuildExists()) {
        Logger.info("No Fleet build found, but there are local builds already.")
      }
      if (fleetManager.isAnyRemoteBuildExists()) {
        Logger.info("No Fleet build found, but there are remote builds already.")
      }
      val message = i18n.tr("protocol.handler.version.not.found", version)
      notifications.showErrorMessage(message)
      return null
    }

    uiGlobalState.showWindow()
    fleetManager.install(version)
    // Older builds are pruned only after the install, and the new item is then looked up again by
    // version.
    fleetManager.removeOldBuilds(version)
    return fleetManager.findRequiredBuild(version)
  }

  private suspend fun startFleetIfRequired(
    existing: LocalFeedItem,
    uri: URI,
  ) {
    val running = getRunning(existing)
    // Mutable because the socket block below sets it when sending fails, so a failed handoff falls
    // back to starting a new process with the URI.
    var shouldStartNewFleet = running == null

    running
      ?.let { data ->
        // Ask the already running Fleet to open the URL through its local socket
        runInterruptible(Dispatchers.IO) {
          try {
            Socket("127.0.0.1", data.port).use { socket ->
              val outputStream = socket.getOutputStream()
              // The request carries the secret read from the instance's runtime file together with
              // the full URI text.
              val requestString = Json.encodeToString(OpenUrlRequest(url = uri.toString(), secret = data.secret))
              Logger.info("Sending request for $uri to fleet debug socket, $socket")
              outputStream.write(requestString.toByteArray(charset = Charset.defaultCharset()))
              outputStream.flush()
            }
          } catch (throwable: Throwable) {
            Logger.info(throwable) { "" }
            shouldStartNewFleet = true
          }
        }
      }
    if (shouldStartNewFleet) locals.run(existing).start(listOf(uri.toString()))
  }

  private fun getRunning(existing: LocalFeedItem): ProcData? {
    return File(
      platformPath(
        "Library/",
        "Application Support",
        "",
        "JetBrains/",
        "Fleet",
        ""
      ),
      "runtime"
    )
      .let { portsDir ->
        val allPorts = portsDir.list()?.toSet() ?: emptySet()
        // A process counts only if its PID is a file name in the runtime directory and its command
        // path contains this build's install directory; the first match's file is parsed as
        // ProcData.
        val procData = ProcessHandle.allProcesses()
          .filter { it.pid().toString() in allPorts }
          .filter {
            // A process with no command information yields an empty string, which fails the
            // install directory check.
            val command = it.info().command().orElse("")
            Logger.info("Checking $command to contain ${existing.installDir}")
            command.contains(existing.installDir)
          }
          .findFirst()
          .map { File(portsDir, it.pid().toString()).readText().let { file -> jsonx.decodeFromString(ProcData.serializer(), file) } }
          .orElse(null)
        Logger.info("found by $procData")
        procData
      }
  }
}

/**
 * A directory of the per-user application data: on macOS the home's [macLibrary] + [macAppSupport] + [macSuffix],
 * elsewhere the platform's local application data directory; below it [vendor] + [product] + [suffix].
 */
private fun platformPath(macLibrary: String, macAppSupport: String, macSuffix: String, vendor: String, product: String, suffix: String): String {
  val base = if (OS.isMac) File(StandardPaths.home, macLibrary + macAppSupport + macSuffix) else File(StandardPaths.localAppData)
  return File(base, vendor + product + suffix).path
}
