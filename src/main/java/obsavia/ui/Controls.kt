package obsavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The one button shape of the app. [color] is its fill: Palette.field gives a plain outlined
 * button, any other colour a filled one with text picked by [inkOn]. States stay apart by more
 * than hue: disabled buttons lose their fill and grey their text, hover tints the fill, and
 * keyboard focus draws an accent ring.
 */
@Composable
internal fun PlainButton(
    label: String,
    modifier: Modifier = Modifier,
    color: Color = Palette.field,
    enabled: Boolean = true,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused by source.collectIsFocusedAsState()
    val shape = RoundedCornerShape(6.dp)
    val plain = color == Palette.field
    val fill = when {
        !enabled -> if (plain) Palette.field else Palette.line
        hovered && plain -> Palette.selection
        else -> color
    }
    val text = when {
        !enabled -> Palette.muted.copy(alpha = 0.7f)
        plain -> Palette.ink
        else -> inkOn(color)
    }
    val border = when {
        focused && enabled -> Palette.accent
        plain || !enabled -> Palette.line
        else -> Color.Transparent
    }
    Box(
        modifier
            .clip(shape)
            .background(fill)
            // A filled button darkens (or, in dark mode, lightens) under the pointer.
            .background(if (hovered && enabled && !plain) text.copy(alpha = 0.12f) else Color.Transparent)
            .border(if (focused && enabled) 2.dp else 1.dp, border, shape)
            .hoverable(source, enabled)
            .clickable(source, null, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = if (compact) 8.dp else 12.dp, vertical = if (compact) 4.dp else 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = text, fontSize = TypeScale.body, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/**
 * A row of mutually exclusive choices. With [equal] every segment is as wide as the widest one,
 * so the choices don't shift when labels differ in length.
 */
@Composable
fun <T> Segmented(options: List<Pair<T, String>>, selected: T, equal: Boolean = true, onSelect: (T) -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Row(
        Modifier
            .then(if (equal) Modifier.width(IntrinsicSize.Max) else Modifier)
            .clip(shape)
            .background(Palette.field)
            .border(1.dp, Palette.line, shape)
            .padding(2.dp),
    ) {
        for ((value, label) in options) {
            val isSelected = value == selected
            val source = remember { MutableInteractionSource() }
            val hovered by source.collectIsHoveredAsState()
            Box(
                Modifier
                    .then(if (equal) Modifier.weight(1f) else Modifier)
                    .clip(RoundedCornerShape(6.dp))
                    .background(
                        when {
                            isSelected -> Palette.selection
                            hovered -> Palette.ground
                            else -> Color.Transparent
                        },
                    )
                    .hoverable(source)
                    .selectable(isSelected, source, null, role = Role.Tab) { onSelect(value) }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (isSelected) Palette.ink else Palette.muted,
                    fontSize = TypeScale.small,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Adds a hover highlight to a list row; the caller adds its own padding after it. */
@Composable
fun hoverRow(modifier: Modifier): Modifier {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    return modifier
        .hoverable(source)
        .background(if (hovered) Palette.selection.copy(alpha = 0.6f) else Color.Transparent, RoundedCornerShape(6.dp))
}
