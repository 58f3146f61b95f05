package obsavia

/** Cancels the running operation. */
class CancelRunningOperation(private val operation: RunningOperation) : () -> Unit {
  /**
   * Wraps cancel as a plain () -> Unit callback.
   */
  override fun invoke() {
    operation.cancel()
  }
}
