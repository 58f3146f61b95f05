/*
 * Chooses the display name and bundled icon for development or release builds, according to
 * AppRelease.isDevelopment.
 */
package obsavia

import obsavia.service.AppRelease
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

object AppIcon {

    private val isDev: Boolean = AppRelease.isDevelopment

    val name: String = if (isDev) "Preflight Dev" else "Preflight"

    fun load(): BufferedImage? {
        val resourcePath = if (isDev) "/icon-dev.png" else "/icon.png"
        // Returns null if the resource is missing, and use closes the stream after reading.
        return AppIcon::class.java.getResourceAsStream(resourcePath)?.use(ImageIO::read)
    }
}
