package com.jetbrains.php.config.library

/**
 * Runs the library update on request; a request made while an update runs starts it over.
 */
interface PhpLibraryUpdater {
  fun requestUpdate()

  fun isInProgress(): Boolean

  /** Returns once no requested update is still running. */
  suspend fun awaitRunningUpdates()
}
