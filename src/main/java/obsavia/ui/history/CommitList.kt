package obsavia.ui.history

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import obsavia.RepoState
import obsavia.git.CommitInfo
import obsavia.git.RefKind
import obsavia.git.RefLabel
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.hoverRow
import obsavia.ui.t
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

private val ROW_HEIGHT = 28.dp
private val LANE_WIDTH = 12.dp

// Wider graphs are clipped rather than squeezing the message column to nothing.
private const val MAX_DRAWN_LANES = 16

/**
 * The history rows: working changes first, then the commits of [shown] (indices into
 * `repoState.result.commits`), then the optional "more matches" and footer rows.
 *
 * Commit rows are keyed by commit id, so the caller can read the last visible key back as a commit
 * id when it reloads the history.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CommitList(
    repoState: RepoState,
    shown: List<Int>,
    selectedCommit: CommitInfo?,
    listState: LazyListState,
    onSelectCommit: (CommitInfo) -> Unit,
    footer: String?,
    focus: FocusRequester,
    modifier: Modifier,
    insets: CommitHistoryInsets,
    workingCount: Int,
    highlightLine: Int?,
    onMore: (() -> Unit)?,
    onContextMenu: (CommitInfo) -> Unit,
    onLoadMore: () -> Unit,
    onSelectWorking: () -> Unit,
    onBranchDropped: (RefLabel, RefLabel) -> Unit = { _, _ -> },
) {
    val commits = repoState.result.commits
    val scope = rememberCoroutineScope()
    val workingRows = if (workingCount > 0) 1 else 0
    // Item index of the last commit row, or -1 with no commits; the footer rows after it don't
    // count, since reaching them means the last commit is on screen too.
    val lastCommitItem = workingRows + shown.size - 1
    val latestLastItem by rememberUpdatedState(lastCommitItem)
    val latestLoadMore by rememberUpdatedState(onLoadMore)
    LaunchedEffect(listState) {
        // The row count is part of the value so that a page that still ends on screen after loading
        // asks again; the caller ignores requests while a load runs or the history is complete.
        snapshotFlow {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            (latestLastItem >= 0 && lastVisible >= latestLastItem) to latestLastItem
        }.distinctUntilChanged().collect { (atEnd, _) -> if (atEnd) latestLoadMore() }
    }
    // Window bounds of every ref chip on screen, for dropping one branch onto another.
    val chipBounds = remember(repoState) { mutableMapOf<RefLabel, Rect>() }
    val lanes = remember(repoState, shown) {
        shown.maxOfOrNull { repoState.rows.getOrNull(it)?.lanes ?: 1 }?.coerceIn(1, MAX_DRAWN_LANES) ?: 1
    }
    val graphWidth = LANE_WIDTH * lanes

    fun moveSelection(step: Int) {
        if (shown.isEmpty()) return
        val position = shown.indexOfFirst { commits[it].id == selectedCommit?.id }
        val next = if (position < 0) 0 else (position + step).coerceIn(0, shown.size - 1)
        onSelectCommit(commits[shown[next]])
        val item = workingRows + next
        val layout = listState.layoutInfo
        val row = layout.visibleItemsInfo.firstOrNull { it.index == item }
        val overflow = row?.let { it.offset + it.size - (layout.viewportEndOffset - layout.afterContentPadding) } ?: 0
        // Scrolls only as far as needed to bring the row fully on screen, so stepping inside the
        // view doesn't move the list.
        scope.launch {
            when {
                row == null -> listState.scrollToItem(item)
                row.offset < 0 -> listState.scrollBy(row.offset.toFloat())
                overflow > 0 -> listState.scrollBy(overflow.toFloat())
            }
        }
    }

    LazyColumn(
        modifier
            .focusRequester(focus)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.DirectionUp -> { moveSelection(-1); true }
                    Key.DirectionDown -> { moveSelection(1); true }
                    else -> false
                }
            }
            .focusable(),
        state = listState,
        contentPadding = PaddingValues(top = insets.top, bottom = insets.bottom),
    ) {
        if (workingCount > 0) item(key = "working:0") {
            Row(
                hoverRow(Modifier.fillMaxWidth().height(ROW_HEIGHT))
                    .clickable { onSelectWorking() }
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Canvas(Modifier.width(graphWidth).fillMaxHeight()) {
                    val radius = 4.dp.toPx()
                    drawCircle(Palette.orange, radius, Offset(LANE_WIDTH.toPx() / 2, size.height / 2), style = Stroke(2.dp.toPx()))
                }
                Text(
                    t("Uncommitted changes ($workingCount)", "未提交的更改（$workingCount）"),
                    color = Palette.orange, fontSize = TypeScale.body, fontWeight = FontWeight.Medium,
                )
            }
        }
        items(shown.size, key = { commits[shown[it]].id }) { position ->
            val index = shown[position]
            val commit = commits[index]
            // Graph halves are drawn only towards rows that really are the neighbours on screen; a
            // filtered list would otherwise show lines to commits that are hidden.
            val linkedAbove = position > 0 && shown[position - 1] == index - 1
            val linkedBelow = position < shown.size - 1 && shown[position + 1] == index + 1
            val selected = commit.id == selectedCommit?.id
            Row(
                hoverRow(Modifier.fillMaxWidth().height(ROW_HEIGHT))
                    .background(if (selected) Palette.selection else Color.Transparent)
                    .onPointerEvent(PointerEventType.Press) {
                        if (it.buttons.isSecondaryPressed) onContextMenu(commit)
                    }
                    .clickable {
                        onSelectCommit(commit)
                        focus.requestFocus()
                    }
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Graph(repoState, index, linkedAbove, linkedBelow, highlightLine, graphWidth)
                for (label in commit.refs) RefChip(label, chipBounds, onBranchDropped)
                Text(
                    commit.shortMessage, Modifier.weight(1f),
                    color = if (commit.isStash) Palette.muted else Palette.ink,
                    fontSize = TypeScale.body, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    commit.id.take(7), Modifier.width(60.dp),
                    color = Palette.muted, fontSize = TypeScale.small, fontFamily = FontFamily.Monospace, maxLines = 1,
                )
            }
        }
        if (onMore != null) item(key = "more") {
            Text(
                t("More matches…", "更多匹配…"),
                hoverRow(Modifier.fillMaxWidth()).clickable { onMore() }.padding(horizontal = 12.dp, vertical = 6.dp),
                color = Palette.link, fontSize = TypeScale.body,
            )
        }
        if (footer != null) item(key = "footer") {
            Text(
                footer, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                color = Palette.muted, fontSize = TypeScale.small,
            )
        }
    }
}

/**
 * The lanes of one row. Each edge runs from a lane at this row's centre to a lane at the next
 * row's centre, so a row draws the lower half of its own edges and the upper half of the edges of
 * the row above; the halves meet on the row boundary.
 */
@Composable
private fun Graph(repoState: RepoState, index: Int, linkedAbove: Boolean, linkedBelow: Boolean, highlightLine: Int?, width: Dp) {
    val row = repoState.rows.getOrNull(index) ?: return
    val above = if (linkedAbove) repoState.rows.getOrNull(index - 1) else null
    Canvas(Modifier.width(width).fillMaxHeight()) {
        val lane = LANE_WIDTH.toPx()
        val middle = size.height / 2
        fun x(line: Int) = lane * line + lane / 2
        fun colour(line: Int) = if (line == highlightLine) Palette.accent else laneColour(line).copy(alpha = 0.75f)
        fun stroke(line: Int) = (if (line == highlightLine) 3.dp else 1.5.dp).toPx()
        above?.edges?.forEach { (from, to) ->
            drawLine(colour(to), Offset((x(from) + x(to)) / 2, 0f), Offset(x(to), middle), stroke(to))
        }
        if (linkedBelow) row.edges.forEach { (from, to) ->
            drawLine(colour(from), Offset(x(from), middle), Offset((x(from) + x(to)) / 2, size.height), stroke(from))
        }
        val node = row.nodeTrack.line
        drawCircle(if (node == highlightLine) Palette.accent else laneColour(node), 4.dp.toPx(), Offset(x(node), middle))
    }
}

private fun laneColour(line: Int): Color = when (line % 5) {
    0 -> Palette.accent
    1 -> Palette.green
    2 -> Palette.orange
    3 -> Palette.red
    else -> Palette.link
}

/**
 * A ref name on its commit. A local branch chip can be dragged onto another local branch chip; the drop
 * is hit-tested against the bounds every chip records while it is on screen.
 */
@Composable
private fun RefChip(label: RefLabel, chipBounds: MutableMap<RefLabel, Rect>, onBranchDropped: (RefLabel, RefLabel) -> Unit) {
    val colour = when (label.kind) {
        RefKind.HEAD -> Palette.accent
        RefKind.LOCAL -> Palette.green
        RefKind.REMOTE -> Palette.link
        RefKind.TAG -> Palette.orange
        RefKind.STASH -> Palette.muted
    }
    var dragging by remember(label) { mutableStateOf(false) }
    val latestDrop by rememberUpdatedState(onBranchDropped)
    DisposableEffect(label) { onDispose { chipBounds.remove(label) } }
    val drag = if (label.kind != RefKind.LOCAL) Modifier else Modifier.pointerInput(label) {
        var pointer = Offset.Zero
        detectDragGestures(
            onDragStart = { start ->
                dragging = true
                pointer = (chipBounds[label]?.topLeft ?: Offset.Zero) + start
            },
            onDragEnd = {
                dragging = false
                val target = chipBounds.entries.firstOrNull { (other, bounds) ->
                    other != label && other.kind == RefKind.LOCAL && bounds.contains(pointer)
                }?.key
                if (target != null) latestDrop(label, target)
            },
            onDragCancel = { dragging = false },
        ) { change, amount ->
            change.consume()
            pointer += amount
        }
    }
    val shape = RoundedCornerShape(4.dp)
    Text(
        label.name,
        Modifier
            .onGloballyPositioned { chipBounds[label] = it.boundsInWindow() }
            .then(drag)
            .alpha(if (dragging) 0.5f else 1f)
            .background(colour.copy(alpha = 0.16f), shape)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        color = colour, fontSize = TypeScale.caption, fontWeight = FontWeight.Medium, maxLines = 1,
    )
}
