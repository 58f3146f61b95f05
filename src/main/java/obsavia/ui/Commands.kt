package obsavia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key

/** Named commands, run the same way from shortcuts, the toolbar and the palette. */
class CommandRegistry {
    private val entries = LinkedHashMap<String, Pair<String, () -> Unit>>()

    /** Registering an id again replaces its action and title but keeps its place in the list. */
    fun register(id: String, title: String, action: () -> Unit) {
        entries[id] = title to action
    }

    /** Runs the command; false when no command has that id. */
    fun execute(id: String): Boolean {
        val (_, action) = entries[id] ?: return false
        action()
        return true
    }

    /** id to title, in registration order. */
    val commands: List<Pair<String, String>>
        get() = entries.map { (id, entry) -> id to entry.first }
}

/** Whether a text field has focus; shortcuts that would type into it are then left alone. */
class TextFocus {
    var editing: Boolean = false
}

/**
 * Sets [textFocus] editing while this text field holds focus. Losing focus, or leaving the screen
 * with it, gives back what the field found, so a panel's field closing over a focused window field
 * leaves that field editing.
 */
@Composable
fun Modifier.editingIn(textFocus: TextFocus): Modifier {
    var found by remember { mutableStateOf<Boolean?>(null) }
    DisposableEffect(textFocus) { onDispose { found?.let { textFocus.editing = it } } }
    return onFocusChanged {
        val had = found
        if (it.isFocused && had == null) { found = textFocus.editing; textFocus.editing = true }
        if (!it.isFocused && had != null) { found = null; textFocus.editing = had }
    }
}

// Commands that make sense from inside a text field: none of them is a plain character.
private val whileEditing = setOf("palette", "search", "commit")

/**
 * The command a key press names. [command] is the platform's command modifier (Cmd on macOS,
 * Ctrl elsewhere); nothing fires without it.
 */
fun shortcutCommand(key: Key, command: Boolean, shift: Boolean, editing: Boolean): String? {
    if (!command) return null
    val id = when (key) {
        Key.R -> "refresh".takeIf { !shift }
        Key.F -> if (shift) "fetch" else "search"
        Key.L -> "pull".takeIf { shift }
        Key.K -> if (shift) "push" else "palette"
        Key.P -> "palette".takeIf { shift }
        Key.S -> "stash".takeIf { shift }
        Key.Enter, Key.NumPadEnter -> "commit".takeIf { !shift }
        Key.One -> "history".takeIf { !shift }
        Key.Two -> "changes".takeIf { !shift }
        Key.Three -> "stash-view".takeIf { !shift }
        else -> null
    }
    return id?.takeIf { !editing || it in whileEditing }
}

/** Cmd+W on macOS, Ctrl+W elsewhere, and Alt+F4 everywhere; no other modifier may be held. */
fun isCloseWindowShortcut(key: Key, meta: Boolean, alt: Boolean, ctrl: Boolean, shift: Boolean): Boolean = when {
    shift -> false
    key == Key.F4 -> alt && !meta && !ctrl
    key != Key.W -> false
    isMac -> meta && !alt && !ctrl
    else -> ctrl && !alt && !meta
}
