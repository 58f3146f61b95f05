/*
 * Tests DialogHost, which shows the DialogSpec held in a mutable state and clears it on confirm.
 * show installs an onConfirm that records the text and mode, and also what the state held while
 * the callback ran. That lets tests see whether the dialog closed before the callback.
 */
package obsavia.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import obsavia.git.ResetMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test

class DialogHostTest {
    @get:Rule
    val rule = createComposeRule()

    private val dialog = mutableStateOf<DialogSpec?>(null)
    private var confirmed: Pair<String, ResetMode>? = null
    private var openDuringCallback: DialogSpec? = null

    private fun show(spec: (onConfirm: (String, ResetMode) -> Unit) -> DialogSpec) {
        dialog.value = spec { text, mode ->
            openDuringCallback = dialog.value
            confirmed = text to mode
        }
        rule.setContent { ObsaViaTheme { DialogHost(dialog) } }
    }

    @Test
    fun requiredFieldGatesConfirmAndDialogClosesBeforeTheCallback() {
        show { DialogSpec("Clone", confirmLabel = "Next", fieldLabel = "URL", onConfirm = it) }
        // With a field label, the confirm button stays disabled until text is typed.
        rule.onNodeWithText("Next").assertIsNotEnabled()
        rule.onNodeWithTag("dialog-field").performTextInput("https://h/r.git")
        rule.onNodeWithText("Next").assertIsEnabled().performClick()
        rule.waitForIdle()
        // Without a mode chooser, the callback receives MIXED as the mode.
        assertEquals("https://h/r.git" to ResetMode.MIXED, confirmed)
        assertNull(dialog.value)
        // The state was already null inside the callback, so the dialog closes before onConfirm
        // runs.
        assertNull(openDuringCallback)
    }

    @Test
    fun chosenResetModeReachesTheCallback() {
        show { DialogSpec("Reset", confirmLabel = "Preview", chooseMode = true, onConfirm = it) }
        // chooseMode shows the reset mode choices. Picking Hard passes HARD, and with no field the
        // text is empty.
        rule.onNodeWithText(t("Hard", "硬")).performClick()
        rule.onNodeWithText("Preview").performClick()
        rule.waitForIdle()
        assertEquals("" to ResetMode.HARD, confirmed)
    }
}
