package obsavia.ui.history

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Space the commit list keeps clear above and below its rows, so floating bars (toolbar, status
 * banner) laid over the list never hide the first or the last commit.
 */
data class CommitHistoryInsets(val top: Dp = 0.dp, val bottom: Dp = 0.dp)
