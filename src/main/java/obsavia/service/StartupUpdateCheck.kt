/*
 * Runs a startup update check once: check() fetches the release reply on the IO dispatcher and, on
 * status 200, publishes the result of availableUpdate through the available state flow. dismiss()
 * clears the notice, and fetch or parse failures leave it unchanged.
 */
package obsavia.service

import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StartupUpdateCheck(
    private val localVersion: String?,
    private val platform: UpdatePlatform?,
    private val development: Boolean,
    private val fetch: () -> ServiceReply = {
        ServiceHttp.request(
            URI(RELEASE_URL),
            mapOf("Cache-Control" to "no-cache"),
            connectTimeout = 8,
        )
    },
) {
    // Claimed only after the version, platform and development checks pass, so later calls return
    // early even when that first fetch failed.
    private val started = AtomicBoolean()
    private val notice = MutableStateFlow<AvailableUpdate?>(null)
    val available: StateFlow<AvailableUpdate?> = notice.asStateFlow()

    suspend fun check() {
        // A missing local version, or one that releaseVersion cannot read, ends the check without
        // claiming the started flag.
        val local = localVersion?.takeIf { releaseVersion(it) != null } ?: return
        val target = platform ?: return
        if (development || !started.compareAndSet(false, true)) return
        val response = try {
            // runInterruptible lets cancellation interrupt the blocking fetch, and
            // CancellationException is rethrown rather than treated as a failed check.
            runInterruptible(Dispatchers.IO) { fetch() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }
        try {
            if (response.status == 200) notice.value = availableUpdate(response.body, local, target)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // a failed update check is silently ignored
        }
    }

    fun dismiss() {
        notice.value = null
    }
}
