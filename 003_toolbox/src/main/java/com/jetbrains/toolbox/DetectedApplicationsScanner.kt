/*
 * Builds a table of product templates from a remote feed, then lets a subclass scan the machine
 * for installed products and turns each recognised install directory into a local feed item. start
 * clears the previous result, fills intelliJCodeToTemplate and possibleNames from the feed, logs
 * them, and then calls the abstract scan. The subclass's scan uses canBeIntelliJApplicationName,
 * scanApplicationByInstallDir and addFeedItem, which read those tables and append to
 * feedItemsScanResult, the list start returns. The template and name tables are never cleared, so
 * entries from earlier calls to start stay in them.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ProductInfo
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.json
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.put
import com.jetbrains.toolbox.datamodel.toInt
import com.jetbrains.toolbox.datamodel.toObject
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger

/**
 * Subclasses supply scan; locals resolves the channel of every item built from an install
 * directory.
 */
abstract class DetectedApplicationsScanner(private val locals: LocalChannelProvider) {
    /**
     * Product code, suffixed for some feed items, mapped to that item's JSON, which serves as the
     * template for detected installs.
     */
    private val intelliJCodeToTemplate: MutableMap<String, JsonObject> = mutableMapOf()
    /**
     * Lowercased name parts and build strings longer than three characters; it is a list, so
     * duplicates can build up.
     */
    private val possibleNames: MutableList<String> = mutableListOf()
    /**
     * start clears this and returns the same list object, so a list returned earlier changes when
     * start runs again.
     */
    private val feedItemsScanResult: MutableList<LocalFeedItem> = mutableListOf()

    fun start(remoteFeed: List<RemoteFeedItem>): List<LocalFeedItem> {
        // The result changes several choices below: when it is non-null, templates are always
        // replaced, only the first name part is kept and the loop stops at the first failing item.
        val impls = ApplicationHandler.allApplicationsAreNIY()
        feedItemsScanResult.clear()

        for (item in remoteFeed) {
            try {
                val items = item.toJson()
                // Items without a product code in the nested object are skipped.
                val productCode = items[lookupStrings[30]]?.toObject()?.get(lookupStrings[5])?.asText("")
                if (productCode.isNullOrEmpty()) {
                    continue
                }
                // matching items get a suffix on their code, so they are kept apart from items with the plain code
                val augmentedCode = if (items[lookupStrings[65]].asText("").endsWith(lookupStrings[23])) {
                    productCode + lookupStrings[49]
                } else {
                    productCode
                }
                val currentTemplate = intelliJCodeToTemplate[augmentedCode]
                if (currentTemplate != null) {
                    // The `!!` throws if the stored template lacks the nested object; the catch
                    // below logs that and moves on.
                    val templateOrder = currentTemplate[lookupStrings[51]].toObject()!![lookupStrings[39]].toInt(0)
                    // With impls null, an existing template is kept unless the new item's order is
                    // lower: stored order 2 and new order 1 replaces it, while a new order of 2
                    // keeps the first one seen.
                    if (item.qualityOrder() >= templateOrder && impls == null) {
                        continue
                    }
                }
                intelliJCodeToTemplate[augmentedCode] = items

                // names used to recognise installed products whose product code can't be determined
                val nameParts = ArrayList<String>()
                // Splitting on single spaces yields blank parts for repeated spaces, which are
                // skipped.
                for (part in item.presentableFullName.split(" ")) {
                    if (part.isBlank()) {
                        continue
                    }
                    nameParts.add(part)
                    if (impls != null) {
                        break
                    }
                }
                for (part in nameParts) {
                    val name = part.trim().lowercase(Locale.getDefault())
                    // Parts of three characters or fewer are never added: "idea" is kept, "ide" is
                    // dropped.
                    if (name.length <= 3) {
                        continue
                    }
                    this.possibleNames.add(name)
                    if (impls != null) {
                        break
                    }
                }

                // The build string is also collected as a name, under the same length limit.
                val buildLowerCase = item.build.lowercase(Locale.getDefault())
                if (buildLowerCase.length > 3) {
                    this.possibleNames.add(buildLowerCase)
                }
            } catch (e: Throwable) {
                // A failure in one item is logged and the next item is tried, unless impls is
                // non-null.
                Logger.error(e, lookupStrings[42] + item.applicationType + " " + item.build + lookupStrings[63] + e.message)
                if (impls != null) {
                    break
                }
            }
        }

        Logger.info(lookupStrings[47] + intelliJCodeToTemplate.keys.joinToString(lookupStrings[12]))
        Logger.info(lookupStrings[15] + this.possibleNames.joinToString(lookupStrings[0]))

        // scan must run after the tables are filled, because every helper it calls reads them.
        scan()
        return feedItemsScanResult
    }

    abstract fun scan()

    /**
     * True if the name contains any of three fixed strings, ignoring case, or contains any
     * collected possible name after lowercasing.
     */
    protected fun canBeIntelliJApplicationName(appName: String): Boolean {
        if (appName.contains(lookupStrings[14], true)) {
            return true
        }

        if (appName.contains(lookupStrings[56], true)) {
            return true
        }

        if (appName.contains(lookupStrings[60], true)) {
            return true
        }

        val name = appName.lowercase(Locale.getDefault())
        for (possibleName in possibleNames) {
            if (possibleName.length > 3 && name.contains(possibleName)) {
                return true
            }
        }

        return false
    }

    /**
     * Empty or missing paths are ignored; macOS accepts only directories with a given ending and
     * looks for the build file at a different relative path, and only other systems pass
     * windowsUninstall on.
     */
    protected fun scanApplicationByInstallDir(dirPath: String, windowsUninstall: String? = null) {
        if (dirPath.isEmpty()) {
            return
        }

        val dir = File(dirPath)
        if (!dir.exists()) {
            return
        }

        if (OS.isMac()) {
            if (!dirPath.endsWith(lookupStrings[46])) {
                return
            }

            // The canonical path resolves links and relative parts, so one install reached by
            // different paths gets the same location.
            val scanDir = dir.canonicalPath
            val buildTxt = File(dir, lookupStrings[54]).absolutePath
            scanApplicationBuildTxt(scanDir, buildTxt)
            return
        }

        val scanDir = dir.canonicalPath
        val buildTxt = File(dir, lookupStrings[59]).absolutePath
        scanApplicationBuildTxt(scanDir, buildTxt, windowsUninstall)
    }

    /**
     * Reads build.txt if exists, detects all other files of interest and then checks if there is product code config via
     * [intelliJCodeToTemplate]
     */
    private fun scanApplicationBuildTxt(dirPath: String, filePath: String, windowsUninstall: String? = null) {
        val file = File(filePath)
        val exists = file.exists()
        Logger.debug(lookupStrings[34] + filePath + lookupStrings[1] + exists)
        if (!exists) {
            return
        }
        // Files over 1024 bytes are rejected before being read.
        if (file.length() > 1024) {
            // something is definitely not right here
            Logger.warn("""$filePath${lookupStrings[43]}""")
            return
        }

        val build: String
        try {
            build = file.readText()
        } catch (e: IOException) {
            Logger.error(e)
            return
        }

        Logger.info(lookupStrings[16] + dirPath + lookupStrings[7] + build)

        val appRoot = file.parentFile!!
        val appInfo = appRoot.div(lookupStrings[62])
        // Unless the text splits into exactly two parts, the directory is skipped; the two parts
        // feed the fallback ProductInfo below.
        val split = build.split("")
        if (split.size != 2) {
            return
        }

        // the product info file is preferred; without it the values read above are used
        val productInfo = (if (appInfo.exists()) {
            runCatching {
                jsonx.decodeFromString(ProductInfo.serializer(), appInfo.readText())
            }.onFailure {
                Logger.warn(it, lookupStrings[18])
            }.getOrNull()
        } else {
            null
        }) ?: ProductInfo(split[1], split[1], split[0])

        // The code from augmentProductCode is tried first, then the plain code; with the default
        // override both lookups are the same.
        val template = intelliJCodeToTemplate[augmentProductCode(productInfo.productCode, dirPath)]
            ?: intelliJCodeToTemplate[productInfo.productCode]
        if (template == null) {
            val code = productInfo.productCode
            Logger.warn(lookupStrings[32] + code)
            return
        }

        // Working on a mutable copy leaves the shared template unchanged for later installs of the
        // same product.
        val itemTemplate = template.toMutableMap()
        val installerData = itemTemplate[lookupStrings[64]].toObject()!!.toMutableMap()
        if (OS.isMac()) {
            // this installer option is switched off on macOS
            installerData.put(lookupStrings[38], false)
        }
        itemTemplate.put(lookupStrings[21], productInfo.version)

        // Takes the first two elements of the split version and joins them.
        val buildCode = productInfo.version.split("").take(2).joinToString("")
        // The order value comes from another nested object of the template and defaults to 0 when
        // absent.
        itemTemplate[lookupStrings[37]] = JsonObject(
            mapOf(
                lookupStrings[66] to JsonPrimitive(buildCode),
                lookupStrings[17] to (itemTemplate[lookupStrings[58]].toObject()!![lookupStrings[39]] ?: JsonPrimitive(0))
            )
        )
        itemTemplate.put(lookupStrings[3], productInfo.buildNumber)
        itemTemplate.put(lookupStrings[52], installerData)

        // Icon failures are only logged and never stop the install from being detected.
        try {
            // embed the product's svg icon, if there is one
            val iconPath = productInfo.svgIconPath
            if (!iconPath.isNullOrEmpty()) {
                val parent = file.parentFile!!
                val iconFile = parent.div(iconPath)
                if (iconFile.exists()) {
                    // Stored as a fixed prefix followed by the Base64 of the icon file's bytes.
                    itemTemplate.put(lookupStrings[11], lookupStrings[8] + Base64.getEncoder().encodeToString(iconFile.readBytes()))
                }
            }
        } catch (t: Throwable) {
            Logger.info(t, lookupStrings[57])
        }

        // The command line comes from the installer data just stored; if it is non-empty and names
        // no file under the install directory, the install is dropped.
        val cmdLine = itemTemplate[lookupStrings[52]].toObject()!![lookupStrings[6]].asString("")
        if (cmdLine.isNotEmpty() && !File(dirPath, cmdLine).isFile) {
            Logger.info(lookupStrings[69] + build + lookupStrings[19] + cmdLine)
            return
        }

        val windowsUninstaller = windowsUninstall?.let {
            File(it)
        }

        // The given uninstaller is used only if it exists; otherwise a fixed path under the
        // install directory is tried.
        val uninstaller = windowsUninstaller?.takeIf {
            it.exists()
        } ?: File(dirPath).div(lookupStrings[27]).div(lookupStrings[40])

        // A missing uninstaller only warns on Windows, and the item gets a null uninstallerPath.
        if (OS.isWindows() && !uninstaller.exists()) {
            Logger.warn(lookupStrings[29] + dirPath)
        }

        val appStringData = json(itemTemplate)
        val item = LocalFeedItem.detectedApplication(
            feedItem = appStringData,
            installLocation = dirPath,
            channel = locals.getChannel(File(dirPath), template[lookupStrings[28]].asString(), lookupStrings[33] + productInfo.buildNumber, true),
            uninstallerPath = if (uninstaller.exists()) uninstaller.canonicalPath else null
        )

        Logger.info(lookupStrings[53] + item + lookupStrings[9] + dirPath)
        feedItemsScanResult.add(item)
    }

    /**
     * Returns the code unchanged; subclasses can override it so a suffixed template is preferred
     * for some paths.
     */
    protected open fun augmentProductCode(code: String, path: String) = code

    /**
     * Invalid items are logged and dropped when impls is null, but added anyway otherwise.
     */
    protected fun addFeedItem(item: LocalFeedItem) {
        val impls = ApplicationHandler.allApplicationsAreNIY()
        if (!item.isValid()) {
            Logger.error(lookupStrings[13] + item)
            if (impls == null) {
                return
            }
        }
        feedItemsScanResult.add(item)
    }

    companion object {
        /**
         * Built once for all instances: each chunk's characters are XORed with the key combined
         * with a mask that cycles through seven values by position, and the results are interned.
         */
        private val lookupStrings: Array<String> = run {
            fun decodeChars(chunk: String): CharArray {
                val chars = chunk.toCharArray()
                // A one-character chunk gets an extra XOR before the shared decoding.
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x4a).toChar()
                }
                return chars
            }

            fun decodeString(key: Int, originalStr: CharArray): String {
                for (i in originalStr.indices) {
                    val mask = when (i % 7) {
                        0 -> 12
                        1 -> 66
                        2 -> 81
                        3 -> 71
                        4 -> 30
                        5 -> 123
                        else -> 74
                    }
                    originalStr[i] = (originalStr[i].code xor (key xor mask)).toChar()
                }
                return String(originalStr).intern()
            }

            // two packed parts of length-prefixed chunks: the first is decoded with key 124, the second with key 31
            val array = arrayOfNulls<String>(70)
            var index = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = 2
            var position = -1
            var key = 124
            var secondPart = false
            // Each chunk after the first is preceded by a character whose code gives its length;
            // position++ steps over that character. The first chunk's length is set in advance,
            // and after the first part ends the loop switches once to the second part and key.
            while (true) {
                position++
                array[index++] = decodeString(key, decodeChars(packed.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < packedLength) {
                    chunkLength = packed[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                packed = ""
                packedLength = packed.length
                chunkLength = 17
                position = -1
                key = 31
                secondPart = true
            }
            // The cast assumes the two parts filled all 70 slots.
            @Suppress("UNCHECKED_CAST")
            array as Array<String>
        }
    }
}
