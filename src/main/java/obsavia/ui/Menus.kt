/*
 * Builds menus as lists of entries and shows them in a popup. repoMenu and commitMenu turn
 * repository or commit data into a list of MenuItem and MenuSeparator values. The caller stores
 * that list, with an optional anchor, in the two MutableStates that MenuHost reads. MenuHost
 * positions the popup, draws each item with MenuRow and each separator as a divider. Dismissing
 * the popup or choosing an item sets the menu state back to null, but only while that same list is
 * the one shown.
 */
package obsavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.rememberCursorPositionProvider
import obsavia.git.CommitInfo
import obsavia.git.CompareRequest
import obsavia.git.OperationIntent
import java.io.File

/**
 * Sealed, so the when in MenuHost covers both kinds of entry without an else branch.
 */
sealed interface MenuEntry

data class MenuItem(
    val label: String,
    val enabled: Boolean = true,
    val destructive: Boolean = false,
    val action: () -> Unit,
) : MenuEntry

object MenuSeparator : MenuEntry

/**
 * Shows [menu] as a popup at [anchor] (window coordinates), or at the pointer when the anchor is
 * null. Esc, a click outside or choosing an item closes it; the item's action runs after the menu
 * is cleared, so it may open another menu or dialog.
 */
@Composable
fun MenuHost(menu: MutableState<List<MenuEntry>?>, anchor: MutableState<IntOffset?>) {
    // A null state means no menu is open, and nothing is composed.
    val entries = menu.value ?: return
    // Keyed by the list so a new menu, even one replacing an open menu, is placed afresh (the
    // cursor provider keeps the position it had when first remembered).
    key(entries) {
        val at = anchor.value
        // The offset provider is remembered per anchor value, so the same anchor does not build a
        // new provider on each recomposition.
        val provider = if (at != null) remember(at) { AtWindowOffset(at) } else rememberCursorPositionProvider()
        // Compared by identity, so a late dismiss of this popup cannot clear a different menu that
        // has since been put in the state.
        val close = { if (menu.value === entries) menu.value = null }
        Popup(
            popupPositionProvider = provider,
            onDismissRequest = close,
            properties = PopupProperties(focusable = true),
            onPreviewKeyEvent = { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                    // Caught in the preview pass, before the focused row sees the key, and
                    // reported as handled so nothing behind the popup reacts to it.
                    close()
                    true
                } else {
                    false
                }
            },
        ) {
            val shape = RoundedCornerShape(8.dp)
            Column(
                Modifier
                    .width(IntrinsicSize.Max)
                    .widthIn(min = 180.dp, max = 440.dp)
                    .shadow(8.dp, shape)
                    .clip(shape)
                    .background(Palette.field)
                    .border(1.dp, Palette.line, shape)
                    .padding(4.dp),
            ) {
                // Entries are drawn in list order; separators take no clicks.
                for (entry in entries) {
                    when (entry) {
                        is MenuItem -> MenuRow(entry) {
                            // Closing first means that if the action stores a new menu, the
                            // identity check in close has already run and the new menu stays.
                            close()
                            entry.action()
                        }
                        MenuSeparator -> HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Palette.line)
                    }
                }
            }
        }
    }
}

/** Puts the popup at a window offset, pulled back inside the window when it would overflow. */
private class AtWindowOffset(private val at: IntOffset) : PopupPositionProvider {
    /**
     * For example, with a window 800 wide, a popup 200 wide and at.x = 700, the upper bound is
     * 600, so x becomes 600. A popup wider than the window gets an upper bound of 0 and is pinned
     * to the left edge.
     */
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize) =
        IntOffset(
            at.x.coerceIn(0, maxOf(0, windowSize.width - popupContentSize.width)),
            at.y.coerceIn(0, maxOf(0, windowSize.height - popupContentSize.height)),
        )
}

@Composable
private fun MenuRow(item: MenuItem, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    Text(
        item.label,
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(if (hovered && item.enabled) Palette.selection else Color.Transparent)
            .hoverable(source, item.enabled)
            .clickable(source, null, enabled = item.enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = when {
            // A disabled state overrides the destructive red, so a disabled destructive item looks
            // the same as any other disabled one.
            !item.enabled -> Palette.muted.copy(alpha = 0.6f)
            item.destructive -> Palette.red
            else -> Palette.ink
        },
        fontSize = TypeScale.body,
        maxLines = 1,
    )
}

/**
 * The repository menu: recent repositories (the open one ticked and disabled), then opening,
 * cloning, refreshing and revealing.
 */
fun repoMenu(
    current: String?,
    recents: List<String>,
    onOpen: (String) -> Unit,
    onOpenOther: () -> Unit,
    onRefresh: () -> Unit,
    onClone: () -> Unit = {},
    onReveal: (() -> Unit)? = null,
): List<MenuEntry> {
    // Paths are compared in canonical form, so the open repository is still matched when it was
    // reached through a different spelling of the same path.
    val currentPath = current?.let(::canonicalOrSame)
    val entries = mutableListOf<MenuEntry>()
    for (path in recents) {
        val isCurrent = canonicalOrSame(path) == currentPath
        // For example, with home "/home/u", the path "/home/u/src/app" gives the label "app —
        // ~/src". A path with no parent gives an empty location part.
        val label = "${File(path).name} — ${shortPath(File(path).parent.orEmpty())}"
        entries += MenuItem(if (isCurrent) "✓ $label" else label, enabled = !isCurrent) { onOpen(path) }
    }
    // The separator is added only when recents exist, so the menu never starts with a divider.
    if (entries.isNotEmpty()) entries += MenuSeparator
    entries += MenuItem(t("Open other…", "打开其他…"), action = onOpenOther)
    entries += MenuItem(t("Clone…", "克隆…"), action = onClone)
    // Refresh stays listed but is disabled when no repository is open.
    entries += MenuItem(t("Refresh", "刷新"), enabled = current != null, action = onRefresh)
    if (onReveal != null) entries += MenuItem(t("Show in file manager", "在文件管理器中显示"), action = onReveal)
    return entries
}

/**
 * The context menu of a commit. Reset asks for the mode first; reset, rebase and merge then go to
 * the preview, never straight to git.
 */
fun commitMenu(commit: CommitInfo, isHead: Boolean, currentBranch: String?, actions: GitActions): List<MenuEntry> {
    // The short id appears only in titles; copying and every operation use the full id.
    val short = commit.id.take(8)
    // Without a current branch, labels read "HEAD".
    val branch = currentBranch ?: "HEAD"
    val entries = mutableListOf<MenuEntry>(
        MenuItem(t("Copy id", "复制提交 ID")) { actions.copy(commit.id) },
        MenuSeparator,
        MenuItem(t("Reset $branch here…", "将 $branch 重置到这里…")) {
            actions.ask(
                DialogSpec(
                    title = t("Reset $branch to $short", "将 $branch 重置到 $short"),
                    message = t(
                        "Choose what happens to your changes. The next step shows what the reset will do.",
                        "选择如何处理你的改动。下一步会先显示重置的具体影响。",
                    ),
                    confirmLabel = t("Preview", "预览"),
                    chooseMode = true,
                ) { _, mode -> actions.preview(OperationIntent.Reset(commit.id, mode)) },
            )
        },
    )
    // Rebasing onto or merging HEAD itself would do nothing, so those entries are left out there.
    if (!isHead) {
        entries += MenuItem(t("Rebase $branch onto here", "将 $branch 变基到这里")) {
            actions.preview(OperationIntent.Rebase(commit.id))
        }
        entries += MenuItem(t("Merge into $branch", "合并到 $branch")) {
            actions.preview(OperationIntent.Merge(commit.id))
        }
    }
    entries += MenuSeparator
    // Unlike rebase and merge, comparing is shown on HEAD but disabled there.
    entries += MenuItem(t("Compare with HEAD", "与 HEAD 比较"), enabled = !isHead) {
        actions.compare(CompareRequest(commit.id, "HEAD"))
    }
    return entries
}

/**
 * Falls back to the path as given when canonicalisation throws, for example on an I/O error.
 */
private fun canonicalOrSame(path: String): String = runCatching { File(path).canonicalPath }.getOrDefault(path)

/** Shows the home directory as `~` so recent paths fit the menu. */
private fun shortPath(path: String): String {
    val home = System.getProperty("user.home").orEmpty()
    // Requiring the separator after home keeps "/home/u2" from matching home "/home/u". An exact
    // match becomes "~" alone.
    return if (home.isNotEmpty() && (path == home || path.startsWith(home + File.separator))) "~" + path.removePrefix(home) else path
}
