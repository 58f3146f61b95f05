package obsavia

import obsavia.platform.revealInFileManager
import java.io.File

/** Reveal [dir] in the native file manager. Returns the failure, or `null` on success. */
fun revealError(dir: File): Throwable? = runCatching { revealInFileManager(dir) }.exceptionOrNull()
