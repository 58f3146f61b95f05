package obsavia.ui.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import obsavia.ui.CommandRegistry
import obsavia.ui.Palette
import obsavia.ui.TextFocus
import obsavia.ui.TypeScale
import obsavia.ui.editingIn
import obsavia.ui.hoverRow
import obsavia.ui.t

/**
 * Runs any registered command by title: typing filters, Up/Down pick, Enter or a click runs the
 * command and closes the palette, Esc or a click beside it closes it.
 */
@Composable
fun CommandPalette(registry: CommandRegistry, textFocus: TextFocus, onClose: () -> Unit) {
    var query by remember { mutableStateOf("") }
    var highlighted by remember { mutableStateOf(0) }
    val matches = registry.commands.filter { (_, title) -> title.contains(query.trim(), ignoreCase = true) }
    val field = remember { FocusRequester() }

    fun run(id: String) {
        registry.execute(id)
        onClose()
    }

    // Near the top, where the eye already is after pressing the shortcut.
    PanelDialog(onClose, alignment = Alignment.TopCenter, dismissOnScrim = true) {
        // Inside the popup, whose content is composed after the caller's, so the field exists.
        LaunchedEffect(Unit) { field.requestFocus() }
        OutlinedTextField(
            query,
            { query = it; highlighted = 0 },
            Modifier.fillMaxWidth().focusRequester(field).editingIn(textFocus).onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.Enter, Key.NumPadEnter -> { matches.getOrNull(highlighted)?.let { run(it.first) }; true }
                    Key.DirectionDown -> { highlighted = (highlighted + 1).coerceAtMost(matches.size - 1).coerceAtLeast(0); true }
                    Key.DirectionUp -> { highlighted = (highlighted - 1).coerceAtLeast(0); true }
                    else -> false
                }
            },
            placeholder = { Text(t("Type a command", "输入命令"), fontSize = TypeScale.body) },
            singleLine = true,
            textStyle = TextStyle(fontSize = TypeScale.body, color = Palette.ink),
        )
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
            if (matches.isEmpty()) item {
                Text(t("No matching command", "没有匹配的命令"), Modifier.padding(8.dp), color = Palette.muted, fontSize = TypeScale.body)
            }
            itemsIndexed(matches, key = { _, command -> command.first }) { index, (id, title) ->
                Text(
                    title,
                    hoverRow(Modifier.fillMaxWidth())
                        .background(if (index == highlighted) Palette.selection else Color.Transparent)
                        .clickable { run(id) }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    color = Palette.ink, fontSize = TypeScale.body,
                )
            }
        }
    }
}
