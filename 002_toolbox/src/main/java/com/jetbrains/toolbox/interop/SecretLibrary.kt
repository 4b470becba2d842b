package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Pointer

/** libsecret (the freedesktop secret service client), only the calls the project makes. */
interface SecretLibrary : Library {
    /** A schema of [flags] with attribute name / type pairs, ended by null. */
    fun secret_schema_new(name: String, flags: Int, vararg attributes: Any?): Pointer

    /** The stored password of the item with the given attribute name / value pairs (ended by null), or null. */
    fun secret_password_lookup_sync(schema: Pointer, cancellable: Pointer?, error: GErrorByRef, vararg attributes: Any?): String?

    /** Stores [password] under the given attribute name / value pairs (ended by null) in [collection] (null: default). */
    fun secret_password_store_sync(
        schema: Pointer,
        collection: String?,
        label: Pointer,
        password: Pointer,
        cancellable: Pointer?,
        error: GErrorByRef,
        vararg attributes: Any?,
    ): Boolean
}
