/*
 * Tests keyboard handling. shortcutCommand maps a key and its modifiers to a command id,
 * isCloseWindowShortcut follows the platform's close-window keys, and CommandRegistry runs only
 * ids that were registered.
 */
package obsavia.ui

import androidx.compose.ui.input.key.Key
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CommandsTest {
    @Test
    fun shortcutsNameCommandsAndOnlyTextSafeOnesFireWhileEditing() {
        assertEquals("search", shortcutCommand(Key.F, command = true, shift = false, editing = false))
        // Shift changes the meaning of the same key: F searches, and Shift+F fetches.
        assertEquals("fetch", shortcutCommand(Key.F, command = true, shift = true, editing = false))
        assertEquals("pull", shortcutCommand(Key.L, command = true, shift = true, editing = false))
        assertEquals("push", shortcutCommand(Key.K, command = true, shift = true, editing = false))
        assertEquals("stash-view", shortcutCommand(Key.Three, command = true, shift = false, editing = false))
        // While text is being edited, palette and commit still fire.
        assertEquals("palette", shortcutCommand(Key.P, command = true, shift = true, editing = true))
        assertEquals("commit", shortcutCommand(Key.Enter, command = true, shift = false, editing = true))
        // R with the command modifier is dropped while editing, and R without it gives no command
        // even when not editing.
        assertNull(shortcutCommand(Key.R, command = true, shift = false, editing = true))
        assertNull(shortcutCommand(Key.R, command = false, shift = false, editing = false))
    }

    @Test
    fun closeWindowShortcutFollowsThePlatform() {
        // Alt+F4 closes on every platform. Meta+W closes only on macOS, and Ctrl+W only elsewhere.
        assertTrue(isCloseWindowShortcut(Key.F4, meta = false, alt = true, ctrl = false, shift = false))
        assertEquals(isMac, isCloseWindowShortcut(Key.W, meta = true, alt = false, ctrl = false, shift = false))
        assertEquals(!isMac, isCloseWindowShortcut(Key.W, meta = false, alt = false, ctrl = true, shift = false))
        // Extra modifiers stop W from matching.
        assertFalse(isCloseWindowShortcut(Key.W, meta = true, alt = false, ctrl = true, shift = true))
    }

    @Test
    fun registryRunsKnownCommandsOnly() {
        val registry = CommandRegistry()
        var runs = 0
        registry.register("fetch", "Fetch") { runs++ }
        assertTrue(registry.execute("fetch"))
        // An unknown id returns false and runs nothing, so the counter stays at 1.
        assertFalse(registry.execute("unknown"))
        assertEquals(1, runs)
    }
}
