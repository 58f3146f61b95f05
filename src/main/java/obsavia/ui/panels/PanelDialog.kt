package obsavia.ui.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import obsavia.ui.Palette
import obsavia.ui.WholeWindowPopup

/**
 * A card over a scrim that covers the window, like the app's question dialogs, for the panels
 * that need more than one field. Esc dismisses; a click on the scrim dismisses only when
 * [dismissOnScrim], otherwise the scrim just keeps clicks from the window below.
 */
@Composable
internal fun PanelDialog(
    onDismiss: () -> Unit,
    width: Dp = 460.dp,
    alignment: Alignment = Alignment.Center,
    dismissOnScrim: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Bounds of the card within the scrim; a press outside them is a press on the scrim.
    var card by remember { mutableStateOf(Rect.Zero) }
    WholeWindowPopup(onDismiss) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = if (Palette.isDark) 0.5f else 0.3f))
                .pointerInput(dismissOnScrim) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Event positions are in the scrim's space, which the card's bounds share.
                            val outside = event.changes.any { it.changedToDown() && !card.contains(it.position) }
                            if (dismissOnScrim && event.type == PointerEventType.Press && outside) onDismiss()
                        }
                    }
                },
            contentAlignment = alignment,
        ) {
            val shape = RoundedCornerShape(10.dp)
            Column(
                Modifier
                    .padding(vertical = 48.dp)
                    .width(width)
                    .shadow(16.dp, shape)
                    .clip(shape)
                    .background(Palette.field)
                    .border(1.dp, Palette.line, shape)
                    .onGloballyPositioned { card = it.boundsInParent() }
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content,
            )
        }
    }
}
