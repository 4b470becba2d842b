/*
 * Gathers the repositories of every Space account and publishes them as a list of entries on a
 * StateFlow. For each account of each Space account provider, it fetches the project list and
 * then, one request per repository, that repository's URLs, all with the same session and token.
 * Each entry is marked cloned when some local project's VCS remote URL equals its SSH URL.
 * Whenever the local projects state emits, the whole list is rebuilt and replaced, so the local
 * manager drives when refreshes happen.
 */
package com.jetbrains.toolbox.projects.manager

import com.jetbrains.toolbox.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.space.SpaceProjectEntry
import com.jetbrains.toolbox.manager.space.SpaceProjects
import com.jetbrains.toolbox.manager.space.SpaceRepoUrls

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.KSerializer

import kotlin.coroutines.CoroutineContext

import org.tinylog.kotlin.Logger

class SpaceProjectsManagerImpl(private val downloadManager: DownloadManager,
                               private val accountManager: AccountManager,
                               private val localProjectsManagerImpl: LocalProjectsManagerImpl
) : ProjectsManager<SpaceProjectEntry>, CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Job() + Dispatchers.IO
    private val projectsUrl = STRINGS[4]

    /**
     * Starts empty, so collectors see an empty list until the first refresh finishes.
     */
    private val _state: MutableStateFlow<List<SpaceProjectEntry>> = MutableStateFlow(emptyList())
    override val state: StateFlow<List<SpaceProjectEntry>> = _state.asStateFlow()

    init {
        launch {
            // Because a StateFlow emits its current value on collection, a refresh runs right away
            // at startup. collectLatest cancels a refresh that is still running when a newer local
            // state arrives.
            localProjectsManagerImpl.state.collectLatest {
                refresh()
            }
        }
    }

    override suspend fun refresh() {
        // Reads the current providers and accounts once, so accounts added during the run are
        // picked up only by the next refresh.
        val allRepos = accountManager.providers.value.filterIsInstance<SpaceAccountProvider>()
                .flatMap { provider -> provider.accounts.value.flatMap { account ->
                    // one account's failure leaves the other accounts' repositories
                    try {
                        projects(account, provider)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that a refresh cancelled by collectLatest
                        // stops instead of being logged and turned into an empty list.
                        throw e
                    } catch (e: Throwable) {
                        Logger.warn(e)
                        emptyList()
                    }
                } }
        // Replaces the whole list in one emit, so collectors never see a partly built list.
        _state.emit(allRepos)
    }

    private suspend fun projects(account: SpaceAccount, provider: SpaceAccountProvider): List<SpaceProjectEntry> {
        // The session and token are reused for the project request and for every repository
        // request below, which run one after another.
        val session = downloadManager.createSession()
        val token = provider.getToken(session, account)
        val instanceUrl = account.userInfo.instanceUrl
        val projects = getData(instanceUrl + projectsUrl, token, session, SpaceProjects.serializer())

        return projects.data.flatMap { project ->
            project.repos.map {
                val repoUrls = getData(instanceUrl + repoUrl(project.id, it.name), token, session, SpaceRepoUrls.serializer())
                val sshUrl = repoUrls.sshUrl
                // The cloned flag comes from the local state at the moment this entry is built.
                SpaceProjectEntry(it.id, it.name, project.name, sshUrl, isCloned(sshUrl))
            }
        }
    }

    private fun isCloned(url: String): Boolean {
        // Matching is exact string equality with no normalisation, so the same repository written
        // in another URL form counts as not cloned.
        return localProjectsManagerImpl.state.value.flatMap {
            it.project.vcsInfo
        }.map {
            it.remoteUrl
        }.any {
            it == url
        }
    }


    private suspend fun <T> getData(url: String, token: SecureAccountToken, session: DownloadSession, serializer: KSerializer<T>): T {
        // Header value in the form "<tokenType> <accessToken>", passed as the last argument of
        // getAsync.
        val tokenString = "${token.tokenType} ${token.accessToken}"
        val (result, data) = session.getAsync(url, null, -1L, null, tokenString)
        if (result is DownloadResult.Failed) {
            // The message joins table entries with the URL and the download error before it is
            // passed to errorResult.
            errorResult("${STRINGS[0]}$url${STRINGS[2]}${result.error}")
        }
        // Decodes the response bytes as text and parses it with the shared jsonx instance into the
        // requested type.
        return jsonx.decodeFromString(serializer, data.decodeToString())
    }

    @Suppress("SameParameterValue")
    private fun repoUrl(project: String, repository: String): String = "${STRINGS[6]}$project${STRINGS[3]}$repository${STRINGS[10]}"

    companion object {
        /**
         * Built once when the companion is initialised and shared by all instances.
         */
        private val STRINGS: Array<String> = decodeStrings()

        // Builds the string table from two encoded blobs, each split into length-prefixed chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Eleven slots. The cast at the end assumes that every slot has been filled.
            val result = arrayOfNulls<String>(11)
            var index = 0
            var blob = ""
            var length = blob.length
            var chunkLength = '\u001c'.code
            var position = -1
            var key = 18
            var secondBlob = false
            while (true) {
                position++
                result[index++] = decode(key, toChars(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = blob[position].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                blob = ""
                length = blob.length
                chunkLength = '/'.code
                position = -1
                key = 104
                secondBlob = true
            }
            return result as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks get an extra XOR with 0x43 before the main decode.
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters. For example, at index 8 (8 % 7 = 1) the
                // mask is 26, and with key 18 the character is XORed with 18 xor 26 = 8.
                val mask = when (index % 7) {
                    0 -> 92
                    1 -> 26
                    2 -> 87
                    3 -> 105
                    4 -> 86
                    5 -> 50
                    else -> 67
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interned, so equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
