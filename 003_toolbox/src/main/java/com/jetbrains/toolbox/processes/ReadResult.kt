package com.jetbrains.toolbox.processes

/** What one read of a process stream found. */
enum class ReadResult { NEW_DATA_ARRIVED, NOT_AVAILABLE }
