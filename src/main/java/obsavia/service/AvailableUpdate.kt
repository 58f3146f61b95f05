/*
 * Holds an offered release's version, download URI and SHA-256 value.
 */
package obsavia.service

import java.net.URI

data class AvailableUpdate(val version: String, val download: URI, val sha256: String)
