package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.remove
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tinylog.kotlin.Logger

/**
 * An account provider that performs no authentication; its accounts are only kept in memory.
 */
internal class FallbackAccountProvider : AccountProvider<FallbackAccount> {

    override val id: String = STRINGS[4]

    private val _accounts = MutableStateFlow(emptyList<FallbackAccount>())
    override val accounts: StateFlow<List<FallbackAccount>> = _accounts.asStateFlow()

    private val _primaryAccount = MutableStateFlow<FallbackAccount?>(null)
    override val primaryAccount: StateFlow<FallbackAccount?>
        get() = _primaryAccount.asStateFlow()

    private val _authState = MutableStateFlow(AuthState.INITIALIZING)
    override val authState: StateFlow<AuthState> = _authState.asStateFlow()

    override fun ready() {
        _authState.value = AuthState.IDLE
    }

    override suspend fun login() = Unit

    override suspend fun logout(account: Account) {
        _accounts.remove { it.id == account.id }
    }

    override suspend fun refresh(account: Account) = Unit

    override fun shouldRefresh(account: Account): Boolean = false

    override suspend fun tryHandle(uri: URI): Boolean = false

    override suspend fun tryHandle(response: OAuth2Response): Boolean {
        return false
    }

    /**
     * This very simple authentication provider doesn't have a stored state at rest that can identify an account,
     * so loading an account is simply "creating" a known one.
     */
    override fun loadAccount(userInfo: UserInfo): FallbackAccount {
        Logger.info(STRINGS[3] + userInfo + STRINGS[1])
        val account = FallbackAccount(userInfo, this)
        _accounts.updateInPlace(account)
        return account
    }

    override fun removeAccount(userInfo: UserInfo) {
        // An account built from the same user info is only used to match the stored one by id.
        val account = FallbackAccount(userInfo, this)
        _accounts.remove { it.id == account.id }
    }

    /**
     * The fallback account provider does not handle any URI.
     */
    override fun canHandle(uri: URI) = false

    private companion object {
        // Encoded string table, decoded once when the class is loaded.
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = run {
            val result = arrayOfNulls<String>(7)
            var count = 0
            // Each blob holds length-prefixed chunks; the first chunk's length is given separately.
            for ((blob, firstLength, key) in listOf(Triple("", 3, 78), Triple("", 8, 52))) {
                var chunkLength = firstLength
                var index = -1
                while (true) {
                    index++
                    result[count++] = decode(key, toChars(blob.substring(index, index + chunkLength)))
                    index += chunkLength
                    if (index >= blob.length) break
                    chunkLength = blob[index].code
                }
            }
            result as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 54
                    1 -> 71
                    2 -> 16
                    3 -> 5
                    4 -> 102
                    5 -> 125
                    else -> 6
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
