/*
 * Draws the commit-activity section: a header row with buttons that step the shown year, a heatmap
 * for that year, and a note on how dates and merges are counted. The selected year is a
 * MutableState held by the caller. Each button click writes to it, and the recomposition that
 * follows redraws both the year label and ActivityHeatmap with the new value.
 */
package obsavia.ui.tools

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import obsavia.git.RepositoryInsights
import obsavia.ui.Palette
import obsavia.ui.TypeScale
import obsavia.ui.t

private class InsightsActivityItem(
    private val data: RepositoryInsights,
    private val firstYear: Int,
    private val year: MutableState<Int>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f makes the title take the leftover width, which pushes the buttons and year
            // label to the right edge.
            Text(
                text = t("Commit activity", "提交热力图"),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
            )
            // Disabled once year reaches firstYear. With firstYear 2021, "<" stops at 2021.
            TextButton(
                onClick = { year.value -= 1 },
                enabled = year.value > firstYear,
            ) { Text("<") }
            Text(
                text = year.value.toString(),
                fontSize = TypeScale.body,
            )
            // The upper bound is the year of data.through, so the two buttons keep the year within
            // firstYear..through.year.
            TextButton(
                onClick = { year.value += 1 },
                enabled = year.value < data.through.year,
            ) { Text(">") }
        }
        ActivityHeatmap(data, year.value)
        Text(
            text = t(
                "Author dates in the displayed time zone; merges count toward activity and contributors.",
                "按显示时区的作者日期统计；热力图和贡献者计入合并提交。",
            ),
            color = Palette.muted,
            fontSize = TypeScale.small,
        )
    }
}
