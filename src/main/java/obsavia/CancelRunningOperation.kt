package obsavia

/** Cancels the running operation. */
private class CancelRunningOperation(private val operation: RunningOperation) : () -> Unit {
  /**
   * Wraps cancel as a plain () -> Unit callback.
   */
  override fun invoke() {
    operation.cancel()
  }
}
