package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemotePatchItem
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Builds a new build in [patchTarget] from the installed build [base] and the downloaded [patches]
 * (in the order of the chain, from the base build to the new one).
 *
 * The base build is copied, the handlers remove what they added to it (so that it is the image the
 * patches were made from), then each patch archive is laid over it with the program's own zip extraction.
 * Any failure throws; the installer then installs the full build.
 */
class ApplicationPackagePatcher(
    private val base: LocalFeedItem,
    private val patches: List<Pair<RemotePatchItem, File>>,
    private val patchTarget: File,
    private val patchHandlers: List<ApplicationHandler>,
) {
    fun execute() {
        val baseDir = File(base.installDir)
        if (!baseDir.isDirectory) errorResult("No base build at $baseDir")
        val chain = patches.joinToString { "${it.first.fromBuild} -> ${it.first.toBuild}" }
        Logger.info("Patching ${base.feedItem.applicationType} ${base.build} into $patchTarget: $chain")

        if (!baseDir.copyRecursively(patchTarget, overwrite = true)) errorResult("Cannot copy $baseDir to $patchTarget")
        LocalFeedItem.getFeedItemFile(patchTarget).delete()

        val image = object : LiteLocalFeedItem {
            override val applicationDir = File(patchTarget, base.applicationDir.relativeTo(baseDir).path)
            override val feedItem = base.feedItem
        }
        patchHandlers.forEach { it.cleanupBaseImageBeforePatch(image) }

        var build = base.build
        for ((patch, file) in patches) {
            if (patch.fromBuild != build) errorResult("The patch ${patch.fromBuild} -> ${patch.toBuild} does not apply to $build")
            ApplicationPackageExtractor.extractZip(file, patchTarget)
            build = patch.toBuild
        }
    }
}
