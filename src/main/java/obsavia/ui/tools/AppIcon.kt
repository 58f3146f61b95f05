package obsavia.ui.tools

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** Icons of the tool views. */
object AppIcon {
    val Refresh: ImageVector = Icons.Default.Refresh
    val Close: ImageVector = Icons.Default.Close

    /**
     * Three solid bars of rising height. The core icon set has no chart, and the colour is only a
     * placeholder: Icon tints the path.
     */
    val Chart: ImageVector = ImageVector.Builder(
        name = "Chart", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f,
    ).path(fill = SolidColor(Color.Black)) {
        for ((left, top) in listOf(4f to 13f, 10f to 8f, 16f to 3f)) {
            moveTo(left, top)
            lineTo(left + 4f, top)
            lineTo(left + 4f, 21f)
            lineTo(left, 21f)
            close()
        }
    }.build()
}
