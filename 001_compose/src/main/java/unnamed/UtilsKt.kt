/*
 * Provides Compose helpers: a relative-time formatter, effect wrappers that tie a subscription's
 * or shortcut list's lifetime to composition, AccountManager provider lookups and a soft-hyphen
 * string helper. The formatter picks its strings from a table that decodeStrings builds once,
 * passing each chunk through scramble and then decode. Shortcut effects pass the list they collect
 * to ShortcutDisposableResult, which removes those shortcuts on disposal.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.Subscription
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalI18n

import compose.ApplicationWindow
import compose.Shortcut

import org.xnap.commons.i18n.I18n

/**
 * Built once when the file class initialises; humanizedRelativeTime and space index into it, so
 * indices must stay below 35.
 */
private val decodedStrings: Array<String> = decodeStrings()

// Unpacks two length-prefixed, xor-encoded blocks into the string table
private fun decodeStrings(): Array<String> {
    val strings = arrayOfNulls<String>(35)
    var index = 0
    var source = ""
    var chunkLength = 18
    var key = 108
    var secondBlock = false
    var start = -1

    while (true) {
        // The pre-increment steps past the length character in front of each chunk, so start
        // points at the chunk's first character.
        start++
        strings[index++] = decode(key, scramble(source.substring(start, start + chunkLength)))
        start += chunkLength
        if (start < source.length) {
            // The character right after a chunk gives the next chunk's length as its code.
            chunkLength = source[start].code
        } else if (!secondBlock) {
            source = ""
            chunkLength = 50
            key = 116
            secondBlock = true
            // Reset to -1 so the increment at the top of the loop lands on index 0 of the second
            // block.
            start = -1
        } else {
            break
        }
    }
    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
}

private fun scramble(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        // Only single-character chunks get this extra xor before decode.
        chars[0] = (chars[0].code xor 0x1e).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask repeats every seven characters and is combined with the block key, so for key
        // 108 the first character is xored with 108 xor 4 = 104.
        val mask = when (i % 7) {
            0 -> 4
            1 -> 2
            2 -> 52
            3 -> 26
            4 -> 9
            5 -> 116
            else -> 30
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

@Composable
fun humanizedRelativeTime(timeInMillis: Long): String {
    val i18n: I18n = LocalI18n.current
    // Elapsed seconds; a time in the future gives a negative value, which falls into the first
    // branch.
    val distance = (System.currentTimeMillis() - timeInMillis) / 1000

    // Branches are tested in ascending order, so each unit applies below the next threshold: 9,000
    // seconds fails the 3,600 test, passes 86,400 and yields 2 hours. Each trn call passes the
    // count twice, once to choose singular or plural and once as the format argument.
    return when {
        distance < 60L -> i18n.tr(decodedStrings[0])

        distance < 3600L -> {
            val minutes = distance / 60
            i18n.trn(decodedStrings[13], decodedStrings[27], minutes, minutes)
        }

        distance < 86400L -> {
            val hours = distance / 3600
            i18n.trn(decodedStrings[18], decodedStrings[14], hours, hours)
        }

        distance < 604800L -> {
            val days = distance / 86400
            i18n.trn(decodedStrings[30], decodedStrings[10], days, days)
        }

        distance < 2592000L -> {
            val weeks = distance / 604800
            i18n.trn(decodedStrings[5], decodedStrings[11], weeks, weeks)
        }

        // Approximation: 1 month = 30 days
        distance < 31536000L -> {
            val months = distance / 2592000
            i18n.trn(decodedStrings[28], decodedStrings[17], months, months)
        }

        else -> {
            val years = distance / 31536000
            i18n.trn(decodedStrings[12], decodedStrings[29], years, years)
        }
    }
}

@Composable
fun <T> DisposableSignalSubscription(block: (DisposableEffectScope) -> Subscription<T>) {
    // Keyed on block, so a new lambda instance yields a new closure, though the effect below runs
    // only once.
    val sideEffect: DisposableEffectScope.() -> DisposableEffectResult = remember(block) {
        {
            val subscription = block(this)
            onDispose { subscription.close() }
        }
    }
    // Keyed on Unit, so the subscription opens on first composition and closes only when this call
    // leaves composition.
    DisposableEffect(Unit, sideEffect)
}

@Composable
fun DisposableShortcutSubscription(
    input: Any,
    block: ShortcutSubscriptionScope.() -> Unit,
) {
    val window: ApplicationWindow = LocalApplicationWindow.current
    // When input changes, the old result's dispose removes the previous shortcuts before block
    // runs again.
    DisposableEffect(input) {
        val shortcuts = mutableListOf<Shortcut>()
        // The scope gets the same list that ShortcutDisposableResult later walks, so whatever
        // block adds there is removed on disposal.
        val scope = ShortcutSubscriptionScope(shortcuts, window)
        block(scope)

        ShortcutDisposableResult(shortcuts, window)
    }
}

/**
 * single() throws unless exactly one JetBrainsAccountProvider is present.
 */
val AccountManager.jba: JetBrainsAccountProvider
    get() = providers.value.filterIsInstance<JetBrainsAccountProvider>().single()

/**
 * Null when no enterprise provider exists; if there are several, the first is returned.
 */
val AccountManager.enterprise: ToolboxEnterpriseAccountProvider?
    get() = providers.value.filterIsInstance<ToolboxEnterpriseAccountProvider>().firstOrNull()

// The getter spellings that 003 calls
@JvmName("jbaOf")
fun getJba(accountManager: AccountManager): JetBrainsAccountProvider = accountManager.jba

@JvmName("enterpriseOf")
fun AccountManager.getEnterprise(): ToolboxEnterpriseAccountProvider? = enterprise

/**
 * Matches a provider whose id is a decoded prefix followed by domainUrl; with no match,
 * registerSpaceProvider is called with domainUrl.
 */
fun AccountManager.space(domainUrl: String): SpaceAccountProvider =
    providers.value
        .filterIsInstance<SpaceAccountProvider>()
        .firstOrNull() { it.id == decodedStrings[9] + domainUrl }
        ?: registerSpaceProvider(domainUrl)

fun String.breakable() = map { it -> "$it\u00AD" }.joinToString(separator = "")
