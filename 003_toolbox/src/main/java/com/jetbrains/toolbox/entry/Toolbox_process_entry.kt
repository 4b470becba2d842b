package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.div
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.WRITE
import kotlin.concurrent.thread
import kotlin.system.exitProcess

// The first start holds the lock and listens on loopback; a later start sends it "<working dir>\n<command line>".
fun main(args: Array<String>) {
  val folder = StandardPaths.appLocalDataLocationFile.also(File::mkdirs)
  val portFile = folder / "instance.port"
  val lock = FileChannel.open((folder / "instance.lock").toPath(), CREATE, WRITE).tryLock()
  if (lock == null) {
    val commandLine = (listOf(OS.applicationExecutable.absolutePath) + args)
      .joinToString(" ") { if (' ' in it) "\"$it\"" else it }
    Socket(InetAddress.getLoopbackAddress(), portFile.readText().toInt()).use {
      it.getOutputStream().write("${System.getProperty("user.dir")}\n$commandLine".toByteArray())
    }
    return
  }
  val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  portFile.writeText(server.localPort.toString())
  val api = ToolboxEntry.startToolbox(args) ?: return
  if (api.shouldExitAfterInit()) {
    // a run that only performed the startup tasks: the copy they start takes the lock and the listener
    server.close()
    lock.release()
    exitProcess(0)
  }
  thread(isDaemon = true) {
    lock.use {
      while (true) {
        server.accept().use { api.handleMessageFromSecondInstance(it.getInputStream().readBytes().decodeToString()) }
      }
    }
  }
}
