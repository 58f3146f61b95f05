/*
 * Draws only the divider, the heading and the explanatory note that open the hot-files section.
 * The note reads data.merges to state how many merge commits the per-path counts leave out.
 */
package obsavia.ui.tools

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import obsavia.git.RepositoryInsights
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.t

private class InsightsHotFilesItem(
    private val data: RepositoryInsights,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        HorizontalDivider()
        // The 8dp top padding separates the heading from the divider above it.
        Text(
            t(
                "Hot files · commits touching each path",
                "热点文件 · 改动路径的提交次数",
            ),
            modifier = Modifier.padding(top = 8.dp),
            fontWeight = FontWeight.SemiBold,
        )
        // Both language variants interpolate the same data.merges value, so the reported exclusion
        // count is the same whichever string t returns.
        Text(
            t(
                "Excludes ${data.merges} merge commits; includes deleted files. Renamed paths are separate. Counts are not a measure of productivity.",
                "排除 ${data.merges} 个合并提交；包含已删除文件。重命名前后路径分别统计，次数不代表工作量。",
            ),
            color = Palette.muted,
            fontSize = TypeScale.small,
        )
    }
}
