package obsavia.ui

import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.defaultScrollbarStyle
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.sp
import org.jetbrains.skiko.SystemTheme
import org.jetbrains.skiko.currentSystemTheme
import java.util.concurrent.TimeUnit

/**
 * The app's colours. The set is chosen once at start from the system appearance; the app does not
 * follow a switch while it runs, since the native title bar (set in main) cannot follow either.
 */
object Palette {
    val isDark: Boolean = systemIsDark()

    /** Window background. */
    val ground: Color = if (isDark) Color(0xFF1C1D20) else Color(0xFFF4F5F7)
    /** Raised surfaces: cards, fields, plain buttons, menus. */
    val field: Color = if (isDark) Color(0xFF2A2C30) else Color(0xFFFFFFFF)
    /** Body text. */
    val ink: Color = if (isDark) Color(0xFFE4E6EA) else Color(0xFF1F2328)
    /** Secondary text; still above 4.5:1 against field and ground in both sets. */
    val muted: Color = if (isDark) Color(0xFFA2A9B3) else Color(0xFF59636E)
    /** Thin borders and dividers. */
    val line: Color = if (isDark) Color(0xFF41454C) else Color(0xFFD5DAE0)
    /** Marks, bars and focus rings. */
    val accent: Color = if (isDark) Color(0xFF5B9BFF) else Color(0xFF2F6FEB)
    /** The accent strong enough for text, and the fill of primary buttons. */
    val accentInk: Color = if (isDark) Color(0xFF8AB8FF) else Color(0xFF1957C9)
    val link: Color = if (isDark) Color(0xFF8AB8FF) else Color(0xFF1957C9)
    val red: Color = if (isDark) Color(0xFFFF6B66) else Color(0xFFC4312B)
    val orange: Color = if (isDark) Color(0xFFF0A443) else Color(0xFFB35C00)
    val green: Color = if (isDark) Color(0xFF57C77E) else Color(0xFF1B7F3B)
    /** Selected rows and hovered controls. */
    val selection: Color = if (isDark) Color(0xFF2D4266) else Color(0xFFDCE7FB)
}

/** Font sizes; the app is dense, so body text is smaller than Material's default. */
object TypeScale {
    val caption = 11.sp
    val small = 12.sp
    val body = 13.sp
    val title = 15.sp
    val heading = 18.sp
}

/**
 * Text colour for a filled background: whichever of near-black and white contrasts more, so
 * a coloured button stays readable in both palettes (dark mode fills are light, light mode fills
 * are dark).
 */
internal fun inkOn(background: Color): Color {
    val l = background.luminance()
    val onWhite = 1.05f / (l + 0.05f)
    val onBlack = (l + 0.05f) / 0.0575f
    return if (onWhite >= onBlack) Color.White else Color(0xFF111315)
}

@Composable
fun ObsaViaTheme(content: @Composable () -> Unit) {
    val base = if (Palette.isDark) darkColorScheme() else lightColorScheme()
    val colors = base.copy(
        primary = Palette.accentInk, onPrimary = inkOn(Palette.accentInk),
        primaryContainer = Palette.selection, onPrimaryContainer = Palette.ink,
        secondary = Palette.accent, onSecondary = inkOn(Palette.accent),
        secondaryContainer = Palette.selection, onSecondaryContainer = Palette.ink,
        background = Palette.ground, onBackground = Palette.ink,
        surface = Palette.field, onSurface = Palette.ink,
        surfaceVariant = Palette.ground, onSurfaceVariant = Palette.muted,
        surfaceContainerLowest = Palette.field, surfaceContainerLow = Palette.field,
        surfaceContainer = Palette.field, surfaceContainerHigh = Palette.field,
        surfaceContainerHighest = Palette.field,
        outline = Palette.line, outlineVariant = Palette.line,
        error = Palette.red, onError = inkOn(Palette.red),
    )
    val m3 = Typography()
    val typography = m3.copy(
        bodyLarge = m3.bodyLarge.copy(fontSize = TypeScale.body, lineHeight = 18.sp),
        bodyMedium = m3.bodyMedium.copy(fontSize = TypeScale.body, lineHeight = 18.sp),
        bodySmall = m3.bodySmall.copy(fontSize = TypeScale.small, lineHeight = 16.sp),
        labelLarge = m3.labelLarge.copy(fontSize = TypeScale.body),
        labelMedium = m3.labelMedium.copy(fontSize = TypeScale.small),
        labelSmall = m3.labelSmall.copy(fontSize = TypeScale.caption),
        titleSmall = m3.titleSmall.copy(fontSize = TypeScale.body),
        titleMedium = m3.titleMedium.copy(fontSize = TypeScale.title),
        titleLarge = m3.titleLarge.copy(fontSize = TypeScale.heading),
    )
    // The default scrollbar is black at low alpha, which vanishes on the dark ground.
    val scrollbar = defaultScrollbarStyle().copy(
        unhoverColor = Palette.ink.copy(alpha = 0.22f),
        hoverColor = Palette.ink.copy(alpha = 0.45f),
    )
    MaterialTheme(colorScheme = colors, typography = typography) {
        CompositionLocalProvider(LocalScrollbarStyle provides scrollbar) {
            Surface(Modifier.fillMaxSize(), color = Palette.ground, contentColor = Palette.ink, content = content)
        }
    }
}

/**
 * Reads the system appearance: skiko knows it on macOS and Windows; on Linux GNOME publishes it
 * through gsettings. Anything unreadable counts as light.
 */
private fun systemIsDark(): Boolean {
    when (runCatching { currentSystemTheme }.getOrNull()) {
        SystemTheme.DARK -> return true
        SystemTheme.LIGHT -> return false
        else -> Unit
    }
    if (!System.getProperty("os.name").orEmpty().startsWith("Linux")) return false
    return runCatching {
        val process = ProcessBuilder("gsettings", "get", "org.gnome.desktop.interface", "color-scheme")
            .redirectErrorStream(true).start()
        // A desktop without a session bus can hang here; the answer is not worth waiting for.
        if (!process.waitFor(2, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            false
        } else {
            process.inputStream.bufferedReader().readText().contains("dark")
        }
    }.getOrDefault(false)
}
