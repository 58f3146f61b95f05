package obsavia.ui

import java.util.Locale

/**
 * Picks the user-facing wording for the current locale: Chinese when the default locale's language
 * is Chinese, English otherwise. The locale is read on every call, so a test that changes it sees
 * the change at once.
 */
fun t(en: String, zh: String): String = if (Locale.getDefault().language == "zh") zh else en

/** True on macOS, where the command modifier is Cmd and the window uses a transparent title bar. */
val isMac: Boolean = System.getProperty("os.name").orEmpty().startsWith("Mac", ignoreCase = true)
