/*
 * Shows the headline totals for the insights data: commits, contributors and paths. Below them it
 * shows the covered range and the time zone id.
 */
package obsavia.ui.tools

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import obsavia.git.RepositoryInsights
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.t

class InsightsSummaryItem(
    private val data: RepositoryInsights,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Contributors and paths are counted as collection sizes, while commits is a precomputed
        // number.
        Text(
            text = t(
                "${data.commits} commits · ${data.contributors.size} contributors · ${data.files.size} paths",
                "${data.commits} 个提交 · ${data.contributors.size} 位贡献者 · ${data.files.size} 个路径",
            ),
            fontSize = TypeScale.title,
        )
        // A null start means the range is open. The line then reads "Beginning → <through> · <zone
        // id>", using the localized label in place of a start.
        val from = data.from ?: t("Beginning", "最早历史")
        Text(
            text = "$from → ${data.through} · ${data.zone.id}",
            color = Palette.muted,
            fontSize = TypeScale.small,
        )
    }
}
