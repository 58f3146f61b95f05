package obsavia.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The user's settings in `~/.obsavia/settings.json`. The file is read once, on first use, and
 * written whole after each change. A missing or broken file reads as empty; a failed write is
 * dropped, since losing a recent-repo entry is better than failing the action that made it.
 */
object Settings {
    private const val MAX_RECENTS = 10
    private const val DEFAULT_WIDTH = 1200
    private const val DEFAULT_HEIGHT = 800

    private var cached: JsonObject? = null

    /** Repository paths, most recently opened first. */
    val recentRepos: List<String>
        get() = (data()["recentRepos"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            ?.take(MAX_RECENTS)
            .orEmpty()

    /**
     * Puts [path] first. Paths are compared in canonical form, so `/a/b/../c` and `/a/c` (or a
     * symlinked spelling) are one entry.
     */
    @Synchronized
    fun addRecentRepo(path: String) {
        val added = canonical(path)
        val list = listOf(added) + recentRepos.filter { canonical(it) != added }
        update("recentRepos", JsonArray(list.take(MAX_RECENTS).map(::JsonPrimitive)))
    }

    /** Window size in dp. */
    var windowWidth: Int
        get() = number("windowWidth") ?: DEFAULT_WIDTH
        set(value) = update("windowWidth", JsonPrimitive(value))

    var windowHeight: Int
        get() = number("windowHeight") ?: DEFAULT_HEIGHT
        set(value) = update("windowHeight", JsonPrimitive(value))

    /** Drops the cached contents so the next read goes to the file again (tests only). */
    @Synchronized
    internal fun reload() {
        cached = null
    }

    private fun number(key: String): Int? = (data()[key] as? JsonPrimitive)?.intOrNull?.takeIf { it > 0 }

    // user.home is read at each load rather than once, so tests that point it elsewhere and
    // reload see their own file.
    private fun file() = File(System.getProperty("user.home"), ".obsavia/settings.json")

    private fun canonical(path: String): String =
        runCatching { File(path).canonicalPath }.getOrElse { File(path).absolutePath }

    @Synchronized
    private fun data(): JsonObject = cached ?: read().also { cached = it }

    private fun read(): JsonObject = runCatching {
        Json.parseToJsonElement(file().readText()) as JsonObject
    }.getOrElse { JsonObject(emptyMap()) }

    @Synchronized
    private fun update(key: String, value: JsonElement) {
        val current = data()
        if (current[key] == value) return
        val next = JsonObject(current + (key to value))
        cached = next
        runCatching { write(next) }
    }

    // Written to a temporary file and moved over the old one, so a crash mid-write never leaves a
    // truncated settings file behind.
    private fun write(json: JsonObject) {
        val target = file().toPath()
        Files.createDirectories(target.parent)
        val temp = Files.createTempFile(target.parent, "settings", ".tmp")
        try {
            Files.writeString(temp, json.toString())
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            Files.deleteIfExists(temp)
        }
    }
}
