/*
 * Shows a "Show more" button that adds 30 to a contributor limit owned by the caller on each
 * click. Any view reading that state recomposes with the larger limit.
 */
package obsavia.ui.tools

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import obsavia.ui.t

private class InsightsContributorLimitButton(
    private val contributorLimit: MutableState<Int>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = TextButton(
        onClick = { contributorLimit.value += 30 },
    ) {
        Text(t("Show more", "显示更多"))
    }
}
