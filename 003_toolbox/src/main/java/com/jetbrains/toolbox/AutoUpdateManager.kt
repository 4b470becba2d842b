/*
 * Runs automatic updates for the app itself and for installed entries that allow auto-update. Each
 * model update from applicationManager can launch a coroutine. That coroutine first waits a random
 * delay, unless the update came from the window being shown or from a user request, and then runs
 * periodicAutoUpdateChecker. The checker opens an indeterminate progress and passes the current
 * model to doAutoUpdate. doAutoUpdate prefers a self-update, and otherwise updates each idle entry
 * after subscribing it to pendingActions.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

/**
 * Both intervals are milliseconds and bound the random start delay. With the defaults of 300000
 * and 1800000, a check waits between five and thirty minutes.
 */
class AutoUpdateManager(
    private val updateManager: UpdateManagerImpl,
    private val selfSettings: SettingsManager,
    private val applicationManager: ApplicationManagerImpl,
    private val progressManager: ProgressManager,
    private val pendingActions: ApplicationPendingActions,
    private val modelHolder: ApplicationManagerModelHolder,
    private val isUnrestrictedConnection: () -> Boolean,
    private val minAutoUpdateInterval: Long = 5 * 60 * 1000,
    private val maxAutoUpdateInterval: Long = 30 * 60 * 1000
) : CoroutineScope {

    init {
        // The callback is registered once, at construction. Nothing cancels earlier launches, so
        // several delayed checks can be pending at once.
        applicationManager.onModelUpdated { reason ->
            if (!Build.isSNAPSHOT && (updateManager.hasUpdate() && selfSettings.settings.value.update.installAutomatically) || modelHolder.getModel().localEntries.any { it.hasAutoUpdate() }) {
                launch {
                    // skip the random delay when the window is shown or the user asked for it
                    if (reason != ModelUpdateReason.WINDOW_SHOWN && reason != ModelUpdateReason.USER_REQUEST) {
                        // The upper bound of nextLong is exclusive, and the call throws if the
                        // maximum is not above the minimum.
                        val delay = Random.nextLong(minAutoUpdateInterval, maxAutoUpdateInterval)
                        // The delay is logged as whole minutes and leftover seconds; for example,
                        // 754000 ms gives 12 and 34.
                        Logger.info(strings[2] + delay / (1000 * 60) + strings[0] + (delay % (1000 * 60) / 1000) + strings[7])
                        delay(delay)
                    }
                    periodicAutoUpdateChecker()
                }
            }
        }
    }

    /**
     * Each read builds a fresh Job on the IO dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = Job() + Dispatchers.IO

    companion object {
        /**
         * Log texts are picked by index, so reordering the d calls changes what each Logger call
         * prints.
         */
        private val strings =
            Strings("kt").d("conPbcEiCmRpd", 2302).d("tdP`", 98).d("ebhRSUL^]ZTiPEK]]KP]aRJgPZScQ[dVIAYRiR", 2356).d("_", 25).d("bKBCEj\\AeJUJDyVIA\\]EUTdU", 1009).d("FC_DKQB\\Js", 426).d("bQEMXU].FDXJQnh`SSa_Xe\\ZQMR[HLSemcbgHYJ\\UQP]", 2091).d("\\_R]C", 422).d("jr~\u007fouUTvuladdk", 29).d("~aceR^Zqpdslugkar{{`pmri", 30).d("VCDS@ZAWVJVR", 356).d("ok\\kfcnLl`ek", 848).d("KQ\\FPUFIjJeYj@]_VK]CTdHY", 203).d("BFU@d[`Y_bNd]YAZUYPE", 1016).d("TCBS@Z[RP[HE", 406).d("UI\\]F{ECfMWIMh", 892).d("o}zUx~mknu>nuo", 156).d("fve{swro{s*~bq", 248).d("<lo={vx=/|ux", 150).d("<bo=f@{dc~u{cozp~e8AbGUXYu\\yDMKkPF", 150).d("EJGLHM", 328).d("rstq=ohd", 297).d("|}b{y|}~>{}k", 150).d("V@_@Y", 298).d("<|j", 150).build()
    }

    /**
     * The connection is checked again here and inside doAutoUpdate, and use closes the progress
     * when doAutoUpdate returns or throws.
     */
    suspend fun periodicAutoUpdateChecker() {
        if (isUnrestrictedConnection()) {
            progressManager.createProgress(i18n.tr(strings[2]), ActionProgress.ProgressType.INDETERMINATE, true).use { progress ->
                doAutoUpdate(modelHolder.getModel(), progress)
            }
        } else {
            Logger.info(strings[4])
        }
    }

    private suspend fun doAutoUpdate(model: ApplicationManagerModel, progress: ActionProgress) {
        if (isUnrestrictedConnection()) {
            // A pending self-update wins: it runs and returns without touching any entries.
            if (!Build.isSNAPSHOT && (updateManager.hasUpdate() && selfSettings.settings.value.update.installAutomatically)) {
                updateManager.update(true)
                return
            }

            for (item in model.localEntries) {
                if (item.hasAutoUpdate()) {
                    // Entries without a default update item are skipped, and the loop continues.
                    val defaultAutoUpdate = item.getDefaultUpdateItem() ?: continue
                    val currentItem = item.localItem
                    val name = currentItem.feedItem.presentableFullNameAndVersion
                    Logger.info(strings[14] + name + strings[11] + "${currentItem.channelId}")

                    // Only entries with no action in progress are updated; a busy entry waits for
                    // a later check.
                    if (pendingActions.isUnderProgress(currentItem) == null) {
                        val localProgress = pendingActions.subscribe(currentItem, progress)
                        // A failed subscription returns from the whole method, so later entries
                        // are not updated in this pass.
                        if (localProgress == null) {
                            Logger.error(strings[8] + name + strings[13])
                            return
                        }
                        applicationManager.updateApplication(item, defaultAutoUpdate, localProgress, true)
                    }
                }
            }
        } else {
            Logger.info(strings[10])
        }
    }
}

/**
 * The builder of the encoded string table above. Hidden strings stay hidden: it decodes nothing and keeps
 * each entry as given (the key is not applied).
 */
private class EncodedStringTable {
    private val entries = mutableListOf<String>()

    /**
     * The key is ignored, and each call appends the text unchanged for chaining.
     */
    fun d(encoded: String, @Suppress("UNUSED_PARAMETER") key: Int): EncodedStringTable = apply { entries += encoded }

    /**
     * Entries keep call order, so index n holds the text of the n-th d call.
     */
    fun build(): Array<String> = entries.toTypedArray()
}

/**
 * Each call starts a new table holding only this entry.
 */
private fun Strings.d(encoded: String, key: Int): EncodedStringTable = EncodedStringTable().d(encoded, key)
