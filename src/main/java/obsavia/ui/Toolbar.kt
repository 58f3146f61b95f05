/*
 * Draws the window's top row: the repository button, the search field, the git action buttons and,
 * when known, the branch with its ahead and behind counts. Enabling comes from two flags computed
 * once per composition: open for anything that needs a repository, and idle for anything that
 * changes it. The repository button records its own window position on each layout and passes the
 * latest one to onRepoMenu when clicked. All buttons are PlainButtons tagged "toolbar.<tag>", and
 * the search field writes straight to the caller's query state.
 */
package obsavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import obsavia.RepoState
import kotlin.math.roundToInt

/**
 * The window's top row. Git buttons are disabled while a repository loads or an operation runs,
 * since either would be refused anyway; the repository button and search stay usable.
 * Buttons carry test tags `toolbar.<name>` besides their words.
 */
@Composable
fun Toolbar(
    repo: RepoState?,
    loading: Boolean,
    startPadding: Dp,
    query: String,
    onQueryChange: (String) -> Unit,
    onRepoMenu: (IntOffset) -> Unit,
    onRefresh: () -> Unit,
    operationBusy: Boolean,
    onPull: () -> Unit,
    onFetch: () -> Unit,
    onPush: () -> Unit,
    hasChanges: Boolean,
    onStash: () -> Unit,
    searchFocus: FocusRequester,
    textFocus: TextFocus,
    onPullMenu: () -> Unit,
    onPushMenu: () -> Unit,
    onHistory: () -> Unit,
    branch: String?,
    ahead: Int?,
    behind: Int?,
) {
    // Example: with a repository open and loading false but operationBusy true, idle is false, so
    // Refresh, Pull, Fetch, Push, Stash and both arrows are disabled while History, which needs
    // only open, stays enabled.
    val open = repo != null
    val idle = open && !loading && !operationBusy
    // Window position just below the repository button, where its menu opens.
    var repoMenuAt by remember { mutableStateOf(IntOffset.Zero) }
    // The colour is read into a local before drawBehind. The 1px line is drawn at height - 0.5, so
    // it covers the last pixel row inside the bounds rather than straddling the bottom edge.
    val line = Palette.line
    Row(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(Palette.ground)
            .drawBehind { drawLine(line, Offset(0f, size.height - 0.5f), Offset(size.width, size.height - 0.5f), 1f) }
            .padding(start = startPadding, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The label is the repository's display name, or the open prompt when none is loaded,
        // followed by ▾; the width cap of 220dp keeps a long name from crowding out the search
        // field.
        PlainButton(
            "${repo?.repo?.displayName ?: t("Open repository", "打开仓库")} ▾",
            Modifier
                .widthIn(max = 220.dp)
                .testTag("toolbar.repo")
                .onGloballyPositioned {
                    // This runs after every layout, so repoMenuAt always holds the current spot.
                    // Example: bounds left 80.4 and bottom 44.6 give IntOffset(80, 49), 4px below
                    // the button.
                    val bounds = it.boundsInWindow()
                    repoMenuAt = IntOffset(bounds.left.roundToInt(), bounds.bottom.roundToInt() + 4)
                },
        ) { onRepoMenu(repoMenuAt) }
        // Weight 1f with a 120dp minimum makes the search field take whatever width the buttons
        // leave, without shrinking below 120dp.
        SearchField(query, onQueryChange, searchFocus, textFocus, Modifier.weight(1f).widthIn(min = 120.dp))
        ToolButton(t("Refresh", "刷新"), "refresh", idle, onRefresh)
        ToolButton(t("Pull", "拉取"), "pull", idle, onPull)
        MenuArrow(t("Pull options", "拉取选项"), "pull-menu", idle, onPullMenu)
        ToolButton(t("Fetch", "获取"), "fetch", idle, onFetch)
        ToolButton(t("Push", "推送"), "push", idle, onPush)
        MenuArrow(t("Push options", "推送选项"), "push-menu", idle, onPushMenu)
        // Stash appears only when there are changes; when it does appear it still follows idle
        // like the other git buttons.
        if (hasChanges) ToolButton(t("Stash", "储藏"), "stash", idle, onStash)
        // Switching to the history view changes nothing in the repository, so it stays usable
        // while an operation runs.
        ToolButton(t("History", "历史"), "history", open, onHistory)
        // With a null branch, neither the name nor the counts are drawn, even if ahead or behind
        // are known.
        if (branch != null) {
            Text(
                branch,
                Modifier.padding(start = 6.dp).widthIn(max = 200.dp),
                color = Palette.ink,
                fontSize = TypeScale.body,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Nulls and zeros are dropped. Example: ahead 3 and behind 1 give "↑3 ↓1", ahead 2 and
            // behind 0 give "↑2", and both zero or null give "", which hides the text.
            val sync = listOfNotNull(
                ahead?.takeIf { it > 0 }?.let { "↑$it" },
                behind?.takeIf { it > 0 }?.let { "↓$it" },
            ).joinToString(" ")
            if (sync.isNotEmpty()) {
                Text(sync, color = Palette.accentInk, fontSize = TypeScale.small, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * Shared shape of every worded toolbar button: a compact PlainButton whose test tag is "toolbar."
 * followed by tag.
 */
@Composable
private fun ToolButton(label: String, tag: String, enabled: Boolean, onClick: () -> Unit) {
    PlainButton(label, Modifier.testTag("toolbar.$tag"), enabled = enabled, compact = true, onClick = onClick)
}

/** The ▾ beside Pull and Push; its name is given to screen readers since it shows no word. */
@Composable
private fun MenuArrow(name: String, tag: String, enabled: Boolean, onClick: () -> Unit) {
    PlainButton(
        "▾",
        Modifier.testTag("toolbar.$tag").semantics { contentDescription = name },
        enabled = enabled,
        compact = true,
        onClick = onClick,
    )
}

/**
 * Focus is tracked locally only to draw the border 2dp in the accent colour while focused and 1dp
 * in the line colour otherwise. The caller's FocusRequester lets other code move focus into this
 * field.
 */
@Composable
private fun SearchField(query: String, onQueryChange: (String) -> Unit, focus: FocusRequester, textFocus: TextFocus, modifier: Modifier) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    // The value-based field is deprecated, but the query lives in the caller's String state and
    // this form binds to it directly.
    @Suppress("DEPRECATION")
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        singleLine = true,
        textStyle = TextStyle(color = Palette.ink, fontSize = TypeScale.body),
        cursorBrush = SolidColor(Palette.accent),
        modifier = modifier
            .focusRequester(focus)
            .onFocusChanged { focused = it.isFocused }
            .editingIn(textFocus)
            .testTag("toolbar.search"),
        decorationBox = { inner ->
            Box(
                Modifier
                    .background(Palette.field, shape)
                    .border(if (focused) 2.dp else 1.dp, if (focused) Palette.accent else Palette.line, shape)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder shows only while the query is empty and is drawn before inner,
                // so the typed text replaces it with the first character.
                if (query.isEmpty()) {
                    Text(
                        t("Search message, author, id, ref", "搜索说明、作者、ID、引用"),
                        color = Palette.muted,
                        fontSize = TypeScale.body,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // BasicTextField's decoration box must call the inner field exactly once, or the
                // editable text is not shown.
                inner()
            }
        },
    )
}
