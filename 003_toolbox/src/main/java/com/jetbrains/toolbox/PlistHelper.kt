/*
 * Reads and rewrites the property-list XML file inside an application bundle directory using the
 * JDK DOM parser. Every tag name, key name and path fragment comes from a string table decoded
 * once when the companion object initialises, so decodeStrings runs before any other helper can
 * use it. Each public method calls openInfoPlist to parse the file and check its root tag, then
 * findKeys to locate key elements, then nextSiblingElement to reach each key's value element.
 * patchPlist removes existing entries, appends fresh key/value pairs and writes the file back;
 * readPlist picks an icon file; resolveExecutablePath finds the executable.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class PlistHelper {
    /**
     * Input to patchPlist; version is written under three separate keys, and bundleIdentifier is
     * stored with a fixed prefix from the string table in front of it.
     */
    data class PListUpdate(
        val bundleName : String,
        val bundleIdentifier: String,
        val version : String,
        val targetLocation : String,
        val iconFilePath: String
    )
    /**
     * Result of readPlist: the bundle's absolute path, and either an icon file inside the bundle
     * or the fallback icon under the application directory.
     */
    data class PListParsed(
        val targetLocation: String,
        val iconFilePath: String
    )

    companion object {
        // Encoded string table used by the helpers below
        private val strings: Array<String> = decodeStrings()

        // ..... PList.INFO helpers ....

        private fun openInfoPlist(bundlePath: File): Document {

            // Both reading and writing go through getInfoPlistPath, so patchPlist writes back to
            // the same file it parsed.
            val plistPath = getInfoPlistPath(bundlePath)

            // Parse failures of any kind, not only XML errors, are reported through errorResult
            // with the file path and the parser's message.
            val doc = try {
                getDocBuilder().parse(plistPath)
            } catch (e: Throwable) {
                "${strings[6]}${plistPath}${strings[27]}${e.message}".errorResult(e)
            }

            // The document is only returned when its root element has the expected tag; otherwise
            // errorResult is called with the tag that was found.
            val rootTag = doc.documentElement.tagName
            if (rootTag != strings[28]) {
                "${strings[2]}$rootTag".errorResult()
            }
            return doc
        }

        private fun getInfoPlistPath(bundlePath : File) = (bundlePath / strings[19])

        // collects the key elements of every dict whose text is one of keysToFind
        private fun findKeys(doc: Document, keysToFind: Set<String>): Map<String, Element> {
            // Results are keyed by key text, so if a key name occurs in several dicts, only the
            // last one visited is kept and later touched.
            val result = mutableMapOf<String, Element>()
            // getElementsByTagName searches all descendants, so nested dicts are visited too and
            // their keys can be seen once per enclosing dict; the map keeps the last match.
            val elements = doc.documentElement.getElementsByTagName(strings[26])
            for (i in 0 until elements.length) {
                val dict = elements.item(i) as? Element ?: continue
                val children: NodeList = dict.getElementsByTagName(strings[37])
                for (child in 0 until children.length) {
                    val key = children.item(child) as? Element ?: continue
                    val keyName = key.textContent
                    if (keysToFind.contains(keyName)) {
                        result[keyName] = key
                    }
                }

            }
            return result
        }

        /**
         * Updates the given plist with given [PListUpdate] data
         */
        fun patchPlist(path: File, update: PListUpdate) {
            val openInfoPlist = openInfoPlist(path)

            val keys = findKeys(
                openInfoPlist, setOf(
                    strings[42],
                    strings[18],
                    strings[45],
                    strings[14],
                    strings[35],
                    strings[8],
                    strings[25]
                )
            )

            //clear keys
            for (key in keys.values) {
                // The value element is looked up and removed before the key, because a detached
                // key has no next sibling to search from.
                val parentNode = key.parentNode
                parentNode.removeChild(key.nextSiblingElement(strings[4]))
                parentNode.removeChild(key)
            }

            // append the new entries to the last dict of the root element
            val rootTag = openInfoPlist.documentElement
            // New entries go into the last direct child of the root with the strings[10] tag; if
            // there is none, a fresh element with the dict tag is appended to the root.
            val dict = rootTag.lastChildElement(strings[10]) ?: openInfoPlist.documentElement.appendChild(openInfoPlist.createElement(strings[26])) as Element

            // The first key element uses the strings[1] tag, while every later key uses
            // strings[37], the same tag findKeys matches.
            val nameKey = dict.appendChild(openInfoPlist.createElement(strings[1])) as Element
            nameKey.appendChild(openInfoPlist.createTextNode(strings[38]))

            val nameValue = dict.appendChild(openInfoPlist.createElement(strings[13])) as Element
            nameValue.appendChild(openInfoPlist.createTextNode(update.bundleName))

            val bundleKey = dict.appendChild(openInfoPlist.createElement(strings[37])) as Element
            bundleKey.appendChild(openInfoPlist.createTextNode(strings[43]))

            val bundleValue = dict.appendChild(openInfoPlist.createElement(strings[13])) as Element
            bundleValue.appendChild(openInfoPlist.createTextNode("${strings[21]}${update.bundleIdentifier}"))

            // The same update.version text is stored under three different keys in a row.
            val firstVersionKey = dict.appendChild(openInfoPlist.createElement(strings[37])) as Element
            firstVersionKey.appendChild(openInfoPlist.createTextNode(strings[31]))

            val firstVersionValue = dict.appendChild(openInfoPlist.createElement(strings[13])) as Element
            firstVersionValue.appendChild(openInfoPlist.createTextNode(update.version))

            val secondVersionKey = dict.appendChild(openInfoPlist.createElement(strings[37])) as Element
            secondVersionKey.appendChild(openInfoPlist.createTextNode(strings[22]))

            val secondVersionValue = dict.appendChild(openInfoPlist.createElement(strings[13])) as Element
            secondVersionValue.appendChild(openInfoPlist.createTextNode(update.version))

            val thirdVersionKey = dict.appendChild(openInfoPlist.createElement(strings[37])) as Element
            thirdVersionKey.appendChild(openInfoPlist.createTextNode(strings[5]))

            val thirdVersionValue = dict.appendChild(openInfoPlist.createElement(strings[13])) as Element
            thirdVersionValue.appendChild(openInfoPlist.createTextNode(update.version))

            val iconKey = dict.appendChild(openInfoPlist.createElement(strings[37])) as Element
            iconKey.appendChild(openInfoPlist.createTextNode(strings[3]))

            val iconValue = dict.appendChild(openInfoPlist.createElement(strings[13])) as Element
            iconValue.appendChild(openInfoPlist.createTextNode(update.iconFilePath))

            val locationKey = dict.appendChild(openInfoPlist.createElement(strings[37])) as Element
            locationKey.appendChild(openInfoPlist.createTextNode(strings[20]))

            val locationValue = dict.appendChild(openInfoPlist.createElement(strings[13])) as Element
            locationValue.appendChild(openInfoPlist.createTextNode(update.targetLocation))

            // Nothing reaches the disk until all removals and appends are done, so the file is
            // written once per patch.
            openInfoPlist.writeToFile(getInfoPlistPath(path))

        }


        /**
         * Reads the given plist and returns back the [PListParsed] object with important info for app call
         */
        fun readPlist(path: File) : PListParsed {
            // Fallback icon under the application directory, kept unless the bundle names an icon
            // that passes both checks below.
            var iconPath = (StandardPaths.applicationDir/strings[41]).absolutePath
            val keys = findKeys(
                openInfoPlist(path),
                setOf(strings[3])
            )

            // findKeys was asked for one name, so this loop runs at most once.
            for (name in keys.keys) {
                when (name) {
                    strings[3] -> {
                        val icon = keys[name]?.nextSiblingElement(strings[13])?.textContent
                        // A missing value element or a value without the required suffix is logged
                        // and the fallback stays in place.
                        if (icon == null || !icon.endsWith(strings[32])) {
                            Logger.debug(strings[0] + icon)
                            continue
                        }
                        // The icon name is resolved inside the bundle by putting a fixed relative
                        // prefix in front of it, and it is only used if it is an existing regular
                        // file.
                        val iconFile = path / "${strings[15]}$icon"
                        if (!iconFile.isFile) {
                            Logger.debug(strings[40] + iconFile)
                            continue
                        }
                        Logger.debug(strings[29] + iconFile)
                        iconPath = iconFile.absolutePath
                    }
                }
            }
            return PListParsed(path.absolutePath, iconPath)
        }

        /**
         * A new factory and builder are made for each parse; besides the two external-entity
         * features, one more parser feature from the string table is switched off.
         */
        private fun getDocBuilder(): DocumentBuilder {
            val builderFactory = DocumentBuilderFactory.newInstance()
            builderFactory.isNamespaceAware = true
            builderFactory.setFeature(strings[33], false)
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            return builderFactory.newDocumentBuilder()
        }

        /**
         * Looks up the executable entry of the bundle's Info.plist and returns the [File]
         * of the executable if it exists and can be executed
         */
        fun resolveExecutablePath(appDirectory: File): File? {
            val keys = findKeys(
                openInfoPlist(appDirectory),
                setOf(strings[36])
            )
            // The executable name is the text of the value element that follows the key; a missing
            // key or empty text returns null.
            val name = keys[strings[36]]?.nextSiblingElement(strings[13])?.textContent
            if (name.isNullOrEmpty()) return null

            // The candidate is logged before the checks, so the log shows the path even when it is
            // rejected for not existing or not being executable.
            val executablePath = (appDirectory / "${strings[12]}${name}")
            Logger.debug(strings[7] + executablePath.absolutePath)
            if (!executablePath.exists()) return null
            if (!executablePath.canExecute()) return null

            return executablePath
        }

        // the search starts at the element itself
        private fun Element.nextSiblingElement(name: String): Element? {
            // Walks forward over sibling nodes, skipping text and comment nodes, and returns the
            // first element with the given tag.
            var sibling: Node? = this
            while (sibling != null) {
                if ((sibling as? Element)?.tagName == name) {
                    return sibling as Element
                }
                sibling = sibling.nextSibling
            }
            return null
        }

        private fun Element.lastChildElement(name: String): Element? {
            // Scans direct children from the end, so the last matching child wins; with no
            // children the loop never runs and null is returned.
            var i = childNodes.length - 1
            while (i >= 0) {
                val child = childNodes.item(i) as? Element
                if (child?.tagName == name) {
                    return child
                }
                i--
            }
            return null
        }

        private fun decodeStrings(): Array<String> {
            // Two chunks fill one 47-slot array back to back; the second starts at the count the
            // first returns, and the unchecked cast relies on every slot being filled.
            val result = arrayOfNulls<String>(47)
            val count = decodeChunk("", 38, 93, result, 0)
            decodeChunk("", 15, 89, result, count)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // each segment is preceded by its length, except the first one
        private fun decodeChunk(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // Segments are laid out as a first one of known length, then each later one preceded
            // by a single char whose code is its length.
            var count = start
            var length = firstLength
            var position = -1
            while (true) {
                // position starts at -1 so this increment lands on 0 for the first segment and
                // skips the length char for later ones; with firstLength 38 the first segment
                // covers indices 0 to 37, and the length of the next one is read at index 38.
                position++
                target[count++] = decodeSegment(key, prepareChars(data.substring(position, position + length)))
                position += length
                if (position >= data.length) {
                    return count
                }
                length = data[position].code
            }
        }

        private fun prepareChars(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                // A segment shorter than two chars gets an extra xor with 0x33 on its only char
                // before the common decoding step.
                chars[0] = (chars[0].code xor 0x33).toChar()
            }
            return chars
        }

        private fun decodeSegment(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven chars; for example index 8 gives 8 % 7 = 1, mask
                // 94, and with key 93 the char is xored with 93 xor 94 = 3.
                val mask = when (i % 7) {
                    0 -> 22
                    1 -> 94
                    2 -> 83
                    3 -> 83
                    4 -> 30
                    5 -> 107
                    else -> 51
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
