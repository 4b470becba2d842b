package com.jetbrains.toolbox

import com.jetbrains.toolbox.processes.ProcessesRunnerBlocking
import com.jetbrains.toolbox.processes.ProcessesRunnerFork
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** A process id. */
data class Pid(val value: Long)

/** Runs external processes: blocking runs through [ProcessesRunnerBlocking], detached launches through [ProcessesRunnerFork]. */
object Processes {
  enum class RunAsMode { RunAsUser, RunAsAdministrator }

  /** Runs the process and waits for it to end; fails when it can't start or exits with a non-zero code. */
  fun executeProcessAndWait(path: File, arguments: List<String>, workingDir: File? = null,
                            additionalEnvironment: Map<String, String> = emptyMap()) =
    ProcessesRunnerBlocking.executeProcessWithInputAndWait(path, arguments, workingDir, ByteArray(0), additionalEnvironment, 0L)

  /** Starts the process without waiting for it to end. */
  fun forkProcessNoWait(path: File, arguments: List<String>, workingDir: File? = null,
                        additionalEnvironment: Map<String, String> = emptyMap(), runAs: RunAsMode = RunAsMode.RunAsUser) =
    ProcessesRunnerFork.forkProcessNoWait(path, arguments, workingDir, additionalEnvironment, runAs)

  /**
   * Waits up to [timeoutMs] milliseconds for the process [pid] to end; returns at once when there is no such process.
   * When it is still alive after the wait, it is killed if [destroyOnTimeout], else the wait fails.
   */
  fun waitForPid(pid: Pid, timeoutMs: Long, destroyOnTimeout: Boolean) {
    val handle = ProcessHandle.of(pid.value).orElse(null) ?: return
    try {
      handle.onExit().get(timeoutMs, TimeUnit.MILLISECONDS)
    } catch (e: TimeoutException) {
      if (!destroyOnTimeout) errorResult("Process ${pid.value} is still running after $timeoutMs ms")
      handle.destroyForcibly()
    }
  }

  /** True when a running process has its executable under one of [paths]. */
  fun scanForProcessesFromPath(paths: List<String>): Boolean =
    ProcessHandle.allProcesses().anyMatch { process ->
      val command = process.info().command().orElse(null) ?: return@anyMatch false
      paths.any { isUnder(Paths.get(command), it) }
    }

  /** True when a running process (read from /proc) has its working directory under one of [paths]. */
  fun scanProcPidCwd(paths: List<String>): Boolean {
    val pids = File("/proc").listFiles { file -> file.name.all(Char::isDigit) } ?: return false
    return pids.any { dir ->
      val cwd = runCatching { Files.readSymbolicLink(dir.toPath().resolve("cwd")) }.getOrNull() ?: return@any false
      paths.any { isUnder(cwd, it) }
    }
  }

  private fun isUnder(path: Path, parent: String) =
    parent.isNotEmpty() && path.normalize().startsWith(Paths.get(parent).normalize())
}
