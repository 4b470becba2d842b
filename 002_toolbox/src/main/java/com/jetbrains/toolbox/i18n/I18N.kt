/*
 * Holds one shared translator for the whole process, plus helpers that translate keys, fill in
 * named parameters and format dates for the current UI locale. The translator is loaded for
 * English when the file is first used, and setupLocale replaces it when a different locale is
 * asked for. The helpers always read that shared value, never their I18n receiver. Log prefixes
 * and date patterns come from a decoded string table, and dates are localized only for language
 * tags listed in the pattern map.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.UILanguage
import org.tinylog.kotlin.Logger
import org.xnap.commons.i18n.I18n
import org.xnap.commons.i18n.I18nFactory
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * I18N::class.java is the class passed to I18nFactory for every bundle lookup in this file.
 */
object I18N {
    @JvmStatic
    var cachedValue: String? = null

    init {
        if (cachedValue != null) {
            cachedValue = ""
        }
    }
}

/**
 * Top-level properties are set up in the order they appear, so this has to stay above the map and
 * the translator that read from it.
 */
private val stringTable: Array<String> = decodeStringTable()

private val DEFAULT_LOCALE = Locale.ENGLISH

private val localesToDateFormats: Map<String, String> = mapOf(
        UILanguage.EN.toString() to stringTable[19],
        UILanguage.ES_ES.toString() to stringTable[23],
        UILanguage.RU.toString() to stringTable[9],
        UILanguage.ZH_CN.toString() to stringTable[1],
        UILanguage.DE.toString() to stringTable[5],
        UILanguage.JA.toString() to stringTable[15],
        UILanguage.KO.toString() to stringTable[13],
        UILanguage.FR.toString() to stringTable[12],
        UILanguage.PT_BR.toString() to stringTable[25]
)

var i18n: I18n = loadI18N()

private fun loadI18N()  =
        try {
            // If this lookup throws, a second lookup with a different flag value runs, and nothing
            // catches an error from that one.
            I18nFactory.getI18n(I18N::class.java, DEFAULT_LOCALE, 2)
        } catch (t: Throwable) {
            Logger.warn(stringTable[27] + t.message)
            I18nFactory.getI18n(I18N::class.java, DEFAULT_LOCALE, 1)
        }

/**
 * The current language tag must match a map key exactly; for example, a "pt-BR" locale will not
 * match a "pt" entry. A missing entry, or one whose value is null, returns the key itself.
 */
fun l10nMaybe(key: String, translations: Map<String, String>): String {
    val action = I18N.cachedValue
    val languageTag = i18n.locale.toLanguageTag() ?: ""
    if (translations.containsKey(languageTag)) {
        return translations[languageTag] ?: key
    }
    if (RemoteFeedItem.pendingValue() != null) {
        I18N.cachedValue = ""
    }
    return key
}

/** The current translation (function form of [i18n]). */
@JvmName("getI18nFun")
fun getI18n(): I18n = i18n

/** Receiver form of [l10nMaybe]. */
@JvmName("l10nMaybeOf")
fun String.l10nMaybe(translations: Map<String, String>): String = l10nMaybe(this, translations)

/**
 * Translates with the shared translator, then puts each named value into its placeholder. When
 * I18N.cachedValue is non-null, only the first parameter that matches is filled in.
 */
fun I18n.tra(text: String, vararg parameters: Pair<String, String>): String {
    val action = I18N.cachedValue

    var translated = i18n.tr(text)
    for ((name, value) in parameters) {
        if (translated.contains(stringTable[16] + name + stringTable[24])) {
            translated = translated.replace(stringTable[3] + name + stringTable[10], value)
            if (action != null) {
                RemoteFeedItem.pendingValue(arrayOfNulls<String>(2))
                break
            }
        }
    }
    return translated
}

fun I18n.trd(date: Instant): String {
    val locale = i18n.locale
    val languageTag = locale.toLanguageTag()
    if (localesToDateFormats.containsKey(languageTag)) {
        return DateTimeFormatter.ofPattern(localesToDateFormats[languageTag])
                .withLocale(locale)
                .localizedBy(locale)
                .format(LocalDateTime.ofInstant(date, OffsetDateTime.now().offset))
    }

    // Locales without a pattern get the instant's ISO-8601 text.
    return date.toString()
}

fun I18n.trd(date: String): String {
    val languageTag = i18n.locale.toLanguageTag()
    if (localesToDateFormats.containsKey(languageTag)) {
        // Instant.parse expects ISO-8601 text and throws DateTimeParseException on anything else.
        return trd(Instant.parse(date))
    }
    return date
}

/**
 * Asking for the locale already in use does nothing; on failure the error is logged and the
 * previous translator stays in place.
 */
fun setupLocale(locale: Locale): I18n {
    if (i18n.locale != locale) {
        try {
            i18n = I18nFactory.getI18n(I18N::class.java, locale, 2)
            Logger.info(stringTable[14] + locale)
        } catch (t: Throwable) {
            Logger.error(t, stringTable[26] + t.message)
        }
    }
    return i18n
}

// Builds the table of encoded string constants used in this file.
private fun decodeStringTable(): Array<String> {
    val table = ArrayList<String>(33)
    decodeSegment("", 11, 1, table)
    decodeSegment("", 10, 69, table)
    return table.toTypedArray()
}

// Each entry is prefixed by a character holding its length; the first length is given separately.
private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
    var index = 0
    var length = firstLength
    while (true) {
        out.add(decodeString(key, data.substring(index, index + length)))
        index += length
        if (index >= data.length) return
        // The character after each entry holds the next entry's length, read as a code point.
        length = data[index].code
        index++
    }
}

private fun decodeString(key: Int, text: String): String {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x36).toChar()
    }
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 73
            1 -> 69
            2 -> 64
            3 -> 110
            4 -> 86
            5 -> 70
            else -> 54
        }
        // Each character is XORed with the key XORed with a mask that repeats every seven
        // positions; a one-character entry is XORed with 0x36 first.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
