/*
 * Tests that Settings saves recent repositories and window width to a settings file in the user's
 * home and reads them back on reload.
 */
package obsavia.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.nio.file.Files

class SettingsTest {
    @Test
    fun recentReposAndWindowSizeSurviveAReload() {
        // Deleting the file and reloading starts from empty settings. The test uses the real home
        // folder.
        File(System.getProperty("user.home"), ".obsavia/settings.json").delete()
        Settings.reload()
        val base = Files.createTempDirectory("recents").toFile()
        val dirs = (0..11).map { File(base, "r$it").apply { mkdirs() } }
        dirs.forEach { Settings.addRecentRepo(it.path) }
        // The same folder spelled another way moves to the front instead of being added twice.
        Settings.addRecentRepo(File(dirs[5], "../r5").path)
        Settings.windowWidth = 900
        Settings.reload()
        // Twelve repositories were added. The list keeps ten, compared by canonical path: r5 at
        // the front, then the nine newest of the rest.
        val expected = listOf(dirs[5]) + dirs.reversed().filter { it != dirs[5] }.take(9)
        assertEquals(expected.map { it.canonicalPath }, Settings.recentRepos)
        assertEquals(900, Settings.windowWidth)
        base.deleteRecursively()
    }
}
