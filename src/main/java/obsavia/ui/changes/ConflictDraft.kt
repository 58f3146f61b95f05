package obsavia.ui.changes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The edited text of one conflicted file. Drafts live outside the view, so switching views keeps
 * the edits; [dirty] lets the window and the repository switch ask before dropping them.
 */
class ConflictDraft(val path: String, initial: String) {
    var text: String by mutableStateOf(initial)

    // The text last written to disk; dirty compares against it, so typing a change and then
    // typing it back counts as clean.
    private var savedText: String by mutableStateOf(initial)

    val dirty: Boolean get() = text != savedText

    /** Records the current text as written to the file. */
    fun saved() {
        savedText = text
    }
}
