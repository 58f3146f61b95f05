/*
 * Decides whether a newer release exists for this machine by reading a release manifest JSON.
 * updatePlatform turns OS and architecture names into a platform key, and releaseVersion parses a
 * strict three-part version. availableUpdate uses both: it checks schema and product, picks the
 * platform's entry, compares versions, and checks the download URI and hash. Any mismatch or
 * thrown exception yields null.
 */
package obsavia.service

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal const val RELEASE_URL = "https://updates.example/release.json"

internal const val DOWNLOAD_PAGE = "https://updates.example/#get"

/**
 * Returns null for any other pair, such as Windows on arm64 or Linux.
 */
internal fun updatePlatform(os: String, arch: String): UpdatePlatform? = when {
    os.startsWith("Mac", ignoreCase = true) && arch.lowercase() in setOf("aarch64", "arm64") -> UpdatePlatform(
        "mac",
        "arm64",
    )

    os.startsWith("Mac", ignoreCase = true) && arch.lowercase() in setOf(
        "amd64",
        "x86_64",
        "x64",
    ) -> UpdatePlatform("mac", "x64")

    os.startsWith("Windows", ignoreCase = true) && arch.lowercase() in setOf(
        "amd64",
        "x86_64",
        "x64",
    ) -> UpdatePlatform("windows", "x64")

    else -> null
}

internal fun releaseVersion(value: String): List<Int>? {
    // Leading zeros are rejected, so "1.02.0" gives null; a number too large for Int also gives
    // null.
    if (!Regex("""(0|[1-9][0-9]*)\.(0|[1-9][0-9]*)\.(0|[1-9][0-9]*)""").matches(value)) return null
    return value.split('.').map { it.toIntOrNull() ?: return null }
}

internal fun availableUpdate(
    json: String,
    local: String,
    platform: UpdatePlatform,
): AvailableUpdate? = runCatching {
    val current = releaseVersion(local) ?: return null
    // Non-object JSON or a missing field hit by !! throws, and runCatching turns that into null.
    val root = Json.parseToJsonElement(json).jsonObject
    if (root["schema"]?.jsonPrimitive?.intOrNull != 1 ||
        root["product"]?.jsonPrimitive?.content != "Preflight"
    ) {
        return null
    }
    // singleOrNull gives null when no entry or more than one entry matches the platform.
    val release = root["releases"]!!.jsonArray.map { it.jsonObject }.singleOrNull {
        it["platform"]?.jsonPrimitive?.content == platform.os &&
            it["arch"]?.jsonPrimitive?.content == platform.arch
    } ?: return null
    val version = release["version"]!!.jsonPrimitive.content
    val latest = releaseVersion(version) ?: return null
    // Latest [1,3,0] against current [1,2,9] gives (3,2), so an update is offered; equal versions
    // have no differing pair and give null.
    val delta = latest.zip(current).firstOrNull { it.first != it.second } ?: return null
    if (delta.first < delta.second) return null
    // Only accept plain https download links on the update host, without dot segments or extras.
    val uri = URI(release["url"]!!.jsonPrimitive.content)
    if (uri.scheme != "https" ||
        uri.host != "updates.example" ||
        uri.port != -1 ||
        uri.rawUserInfo != null ||
        uri.rawQuery != null ||
        uri.rawFragment != null ||
        uri.rawPath != uri.path ||
        !uri.path.startsWith("/downloads/") ||
        uri.path.split('/').any { it == "." || it == ".." }
    ) {
        return null
    }
    val extension = if (platform.os == "mac") ".dmg" else ".exe"
    if (!uri.path.endsWith(extension)) return null
    val sha = release["sha256"]!!.jsonPrimitive.content
    // Only 64 lowercase hex characters pass.
    if (!Regex("""[0-9a-f]{64}""").matches(sha)) return null
    AvailableUpdate(version, uri, sha)
}.getOrNull()
