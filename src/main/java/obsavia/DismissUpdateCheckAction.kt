package obsavia

import obsavia.service.StartupUpdateCheck

/** Dismisses the startup update check. */
class DismissUpdateCheckAction(private val updateCheck: StartupUpdateCheck) : () -> Unit {
  /**
   * Overriding () -> Unit requires dismiss to return Unit here.
   */
  override fun invoke() = updateCheck.dismiss()
}
