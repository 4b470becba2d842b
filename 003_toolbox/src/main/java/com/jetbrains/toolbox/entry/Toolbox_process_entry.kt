package com.jetbrains.toolbox.entry

fun main(args: Array<String>) {
  ToolboxEntry.startToolbox(args)
}
