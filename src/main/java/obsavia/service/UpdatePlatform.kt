/*
 * Pairs an operating system name with a processor architecture.
 */
package obsavia.service

data class UpdatePlatform(val os: String, val arch: String)
