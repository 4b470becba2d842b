/*
 * Checks the freshness rules for tools kept in storage. Recently launched tools count as fresh,
 * and old ones do not. Tools with no launch date have no freshness period. A recorded freshness
 * can only move forward.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelApplicationQuality
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.datamodel.RemoteOs
import java.time.Duration
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow

class ToolFreshnessManagerTest {
    /**
     * Only the type and launch time matter here. The type also serves as the name and as the
     * storage key.
     */
    private fun tool(type: String, launched: Instant?) = ApplicationManagerModelRemoteFeedItem(
        applicationType = type, name = type, launched = launched, version = "1", majorVersion = ApplicationMajorVersion(),
        build = "1", quality = ApplicationManagerModelApplicationQuality(order = 1),
        `package` = ApplicationPackage(RemoteOs.Linux, ApplicationPackageType.Zip, "", 0),
    )

    @Test
    fun `a tool is fresh for a while after its launch and its freshness only moves forward`() {
        // The storage starts empty, and upgrades write into this flow.
        val storage = object : StorageManager { override val storage = MutableStateFlow(Storage()) }
        val manager = ToolFreshnessManager(storage)
        // Launched two days ago, this tool falls inside the fresh window.
        val newTool = tool("new", Instant.now().minus(Duration.ofDays(2)))

        assertTrue(manager.isFresh(newTool))
        // A launch 60 days back is outside the window.
        assertFalse(manager.isFresh(tool("old", Instant.now().minus(Duration.ofDays(60)))))
        // With no launch time, there is no period to measure.
        assertNull(manager.getFreshnessPeriodFor(tool("undated", null)))

        manager.upgradeFreshness(newTool, Freshness.Installed)
        // Revealed ranks below Installed, so this call leaves the stored value alone.
        manager.upgradeFreshness(newTool, Freshness.Revealed)
        assertEquals(Freshness.Installed, storage.storage.value.toolFreshness.getValue("new").freshness)
        // The check agrees with the write: going from Installed to Revealed is not an upgrade.
        assertFalse(manager.canUpgradeFreshness(newTool, Freshness.Revealed))
    }
}
