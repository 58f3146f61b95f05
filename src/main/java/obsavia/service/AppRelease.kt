package obsavia.service

/** Release information for the running build and its startup update check. */
object AppRelease {
    val version: String? = System.getProperty("jpackage.app-version")
    /**
     * The preflight.dev property wins; otherwise a run without a packaged version counts as
     * development.
     */
    val isDevelopment: Boolean =
        System.getProperty("preflight.dev")?.toBoolean() ?: (version == null)
    val updates = StartupUpdateCheck(
        localVersion = version,
        platform = updatePlatform(
            os = System.getProperty("os.name"),
            arch = System.getProperty("os.arch"),
        ),
        development = isDevelopment,
    )
}
