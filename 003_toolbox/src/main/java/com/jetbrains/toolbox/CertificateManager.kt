/*
 * Supplies the current CertificateManagerContext, which may be null.
 */
package com.jetbrains.toolbox

interface CertificateManager {
    fun currentContext(): CertificateManagerContext?
}
