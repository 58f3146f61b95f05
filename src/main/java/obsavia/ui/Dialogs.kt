package obsavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import obsavia.git.ResetMode

/**
 * A question for the user. [onConfirm] receives the text of the optional field (empty without
 * [fieldLabel]) and the chosen reset mode (MIXED unless [chooseMode] let the user pick).
 */
class DialogSpec(
    val title: String,
    val message: String = "",
    val confirmLabel: String = t("OK", "确定"),
    val destructive: Boolean = false,
    val fieldLabel: String? = null,
    val chooseMode: Boolean = false,
    val onConfirm: (String, ResetMode) -> Unit,
)

@Composable
fun DialogButton(label: String, color: Color = Palette.field, enabled: Boolean = true, onClick: () -> Unit) {
    PlainButton(label, color = color, enabled = enabled, onClick = onClick)
}

/**
 * Shows [dialog]'s current spec centred over the whole window, above a scrim that takes the
 * clicks meant for the window. Enter confirms and Esc cancels. A field, when present, must not be
 * blank.
 */
@Composable
fun DialogHost(dialog: MutableState<DialogSpec?>) {
    val spec = dialog.value ?: return
    // Keyed by the spec so a dialog opened from another's callback starts with fresh input.
    key(spec) { DialogCard(spec, dialog) }
}

/** Places a popup at the window's origin; its content then fills the window. */
private object WholeWindow : PopupPositionProvider {
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize) =
        IntOffset.Zero
}

/**
 * A focusable popup over the whole window, for the dialogs and panels: Esc dismisses it, and
 * [onKeyEvent] sees the keys the focused element left alone.
 */
@Composable
internal fun WholeWindowPopup(onDismiss: () -> Unit, onKeyEvent: (KeyEvent) -> Boolean = { false }, content: @Composable () -> Unit) {
    Popup(
        popupPositionProvider = WholeWindow,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true, dismissOnClickOutside = false),
        onPreviewKeyEvent = { event ->
            if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                onDismiss()
                true
            } else {
                false
            }
        },
        onKeyEvent = onKeyEvent,
        content = content,
    )
}

@Composable
private fun DialogCard(spec: DialogSpec, dialog: MutableState<DialogSpec?>) {
    var text by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf(ResetMode.MIXED) }
    val canConfirm = spec.fieldLabel == null || text.isNotBlank()
    // Both check that this spec is still the one shown: a key repeat or a second click before the
    // popup leaves must not confirm twice or close a dialog the callback opened.
    val cancel = { if (dialog.value === spec) dialog.value = null }
    val confirm = {
        if (canConfirm && dialog.value === spec) {
            // Cleared first: the callback may open the next dialog, which must not be wiped.
            dialog.value = null
            spec.onConfirm(if (spec.fieldLabel == null) "" else text.trim(), mode)
        }
    }
    val focus = remember { FocusRequester() }
    WholeWindowPopup(
        onDismiss = cancel,
        // Enter is handled after the focused element had its turn, so a focused Cancel button
        // still cancels.
        onKeyEvent = { event ->
            if (event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
                confirm()
                true
            } else {
                false
            }
        },
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = if (Palette.isDark) 0.5f else 0.3f))
                .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } },
            contentAlignment = Alignment.Center,
        ) {
            val shape = RoundedCornerShape(10.dp)
            Column(
                Modifier
                    .width(440.dp)
                    .shadow(16.dp, shape)
                    .clip(shape)
                    .background(Palette.field)
                    .border(1.dp, Palette.line, shape)
                    .then(if (spec.fieldLabel == null) Modifier.focusRequester(focus).focusable() else Modifier)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(spec.title, fontSize = TypeScale.title, fontWeight = FontWeight.SemiBold, color = Palette.ink)
                if (spec.message.isNotBlank()) {
                    Text(spec.message, fontSize = TypeScale.body, color = Palette.ink)
                }
                spec.fieldLabel?.let { label ->
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        label = { Text(label, fontSize = TypeScale.small) },
                        singleLine = true,
                        textStyle = TextStyle(fontSize = TypeScale.body, color = Palette.ink),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { confirm() }),
                        modifier = Modifier.fillMaxWidth().focusRequester(focus).testTag("dialog-field"),
                    )
                }
                if (spec.chooseMode) ModeChoice(mode) { mode = it }
                Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    DialogButton(t("Cancel", "取消"), onClick = cancel)
                    DialogButton(
                        spec.confirmLabel,
                        if (spec.destructive) Palette.red else Palette.accentInk,
                        enabled = canConfirm,
                        onClick = confirm,
                    )
                }
            }
        }
    }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

@Composable
private fun ModeChoice(mode: ResetMode, onSelect: (ResetMode) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Segmented(
            listOf(
                ResetMode.SOFT to t("Soft", "软"),
                ResetMode.MIXED to t("Mixed", "混合"),
                ResetMode.HARD to t("Hard", "硬"),
            ),
            mode,
            onSelect = onSelect,
        )
        val (explanation, colour) = when (mode) {
            ResetMode.SOFT -> t("Keeps your changes, staged.", "保留改动，并保持已暂存。") to Palette.muted
            ResetMode.MIXED -> t("Keeps your changes, unstaged.", "保留改动，取消暂存。") to Palette.muted
            ResetMode.HARD -> t(
                "Discards uncommitted changes in tracked files.",
                "丢弃已跟踪文件中所有未提交的改动。",
            ) to Palette.red
        }
        Text(explanation, fontSize = TypeScale.small, color = colour)
    }
}
