/*
 * Builds throwaway project folders with hand-written git config files. It checks that one pass
 * over the projects finds the origin URL whether the config lines are indented by tabs or by
 * spaces.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.VcsInfo
import java.io.File
import java.nio.file.Files
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals

class ProjectsHelperTest {
    /**
     * Only .git/config is created. The project's name comes from the temporary folder, and its
     * time is fixed at the epoch.
     */
    private fun projectWithGitConfig(config: String): Project {
        val dir = Files.createTempDirectory("project").toFile()
        File(dir, ".git").mkdir()
        File(dir, ".git/config").writeText(config)
        return Project(dir.name, dir.absolutePath, dir.absolutePath, Instant.EPOCH)
    }

    @Test
    fun `the origin url is read from tab- and space-indented git config lines`() {
        // Another section comes first, so the reader has to reach the origin section before taking
        // a url.
        val tabs = projectWithGitConfig("[core]\n\tbare = false\n[remote \"origin\"]\n\turl = https://example.org/tabs.git\n")
        // The fetch line comes before url, so the reader must pick the url key and not the first
        // indented line.
        val spaces = projectWithGitConfig("[remote \"origin\"]\n    fetch = +refs/heads/*:refs/remotes/origin/*\n    url = https://example.org/spaces.git\n")

        // Both projects go in one call, and each gets its own VCS info.
        ProjectsHelper.addExistingGitVcs(listOf(tabs, spaces))

        assertEquals(listOf(VcsInfo("https://example.org/tabs.git")), tabs.getVcsInfo())
        assertEquals(listOf(VcsInfo("https://example.org/spaces.git")), spaces.getVcsInfo())
    }
}
