package com.jetbrains.toolbox.datamodel

/** What a downloaded file is verified against: its size and checksums. */
interface RemoteSignatureItem {
    val checksums: List<RemoteChecksum>
    val downloadSize: Long
}
