/*
 * Renders a card announcing an available update with its version, plus two buttons whose actions
 * are left to the caller through onDownload and onDismiss. The card holds no state, so the caller
 * decides when to show or hide it.
 */
package obsavia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import obsavia.service.AvailableUpdate

@Composable
fun UpdateBanner(
    update: AvailableUpdate,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape is shared by shadow, clip and border, so all three follow the same rounded
    // corners.
    val shape = RoundedCornerShape(10.dp)
    // Order matters here. The caller's modifier applies first, the shadow comes before clip so it
    // draws outside the rounded outline, and padding comes last to inset the content within the
    // border. The polite live region lets accessibility services announce the banner without
    // interrupting speech.
    Column(
        modifier = modifier
            .widthIn(max = 360.dp)
            .shadow(8.dp, shape)
            .clip(shape)
            .background(Palette.field)
            .border(1.dp, Palette.link.copy(alpha = 0.4f), shape)
            .padding(14.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            t("Preflight ${update.version} is available", "发现新版本 Preflight ${update.version}"),
            fontSize = TypeScale.body, fontWeight = FontWeight.SemiBold, color = Palette.ink,
        )
        Text(
            t("Download the new version from the website.", "前往官网下载新版安装包。"),
            fontSize = TypeScale.small, color = Palette.muted,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Only the download button passes Palette.accentInk, while Later relies on
            // DialogButton's default for that argument.
            DialogButton(t("Download", "去下载"), Palette.accentInk, onClick = onDownload)
            DialogButton(t("Later", "稍后"), onClick = onDismiss)
        }
    }
}
