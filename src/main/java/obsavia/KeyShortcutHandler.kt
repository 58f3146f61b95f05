package obsavia

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import obsavia.ui.CommandRegistry
import obsavia.ui.TextFocus
import obsavia.ui.isCloseWindowShortcut
import obsavia.ui.isMac
import obsavia.ui.shortcutCommand

/** Keyboard-shortcut dispatch: maps a key-down [KeyEvent] onto a [CommandRegistry] command id — first
 * the close-window check, then the command picked by [obsavia.ui.shortcutCommand]. Returns whether a
 * command was executed. */
class KeyShortcutHandler(
    private val registry: CommandRegistry,
    private val textFocus: TextFocus,
) {
    operator fun invoke(event: KeyEvent): Boolean {
        // Non-key-down events return false, so a held or released key fires no command.
        if (event.type != KeyEventType.KeyDown) return false
        // Close-window is checked before shortcutCommand, so it wins for any keys both would
        // match.
        if (isCloseWindowShortcut(event.key, event.isMetaPressed, event.isAltPressed, event.isCtrlPressed, event.isShiftPressed)) {
            return registry.execute("close-window")
        }
        // The command modifier is Cmd on macOS, Ctrl elsewhere.
        val commandId = shortcutCommand(event.key, if (isMac) event.isMetaPressed else event.isCtrlPressed, event.isShiftPressed, textFocus.editing)
        // Both an unmapped key and a command the registry declines to run return false.
        return commandId != null && registry.execute(commandId)
    }
}
