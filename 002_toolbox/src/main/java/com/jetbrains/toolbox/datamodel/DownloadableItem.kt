package com.jetbrains.toolbox.datamodel

/** A file of the feed that can be downloaded (and verified). */
interface DownloadableItem : RemoteSignatureItem {
    val downloadUrl: String
    val auth: Authenticator?
}
