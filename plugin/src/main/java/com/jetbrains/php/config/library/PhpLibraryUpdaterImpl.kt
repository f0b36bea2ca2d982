/*
 * Runs a suspend update in the background so that each new request restarts it. Callers can check
 * whether an update is in progress or wait for the latest one to finish. A state flow holds one
 * job per request, and the collector completes that job when its update ends or is cancelled.
 */
package com.jetbrains.php.config.library

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest

internal class PhpLibraryUpdaterImpl(scope: CoroutineScope, private val update: suspend () -> Unit) : PhpLibraryUpdater {
  private val lastUpdateCompleteStatus = MutableStateFlow<CompletableJob?>(null)

  // A new request cancels the running update and starts another one
  private val startUpdates = scope.launch(context = Dispatchers.Default, start = CoroutineStart.LAZY) {
    lastUpdateCompleteStatus.filterNotNull().collectLatest { updateCompleteStatus ->
      try {
        update()
      } finally {
        updateCompleteStatus.complete()
      }
    }
  }

  override fun requestUpdate() {
    startUpdates.start()
    // Starting is a no-op after the first call; each new Job cancels the running update, whose
    // finally still completes the old job.
    lastUpdateCompleteStatus.value = Job()
  }

  override fun isInProgress(): Boolean {
    val value = lastUpdateCompleteStatus.value
    return value != null && !value.isCompleted
  }

  override suspend fun awaitRunningUpdates() {
    // mapLatest restarts the wait whenever a newer job appears, so first() returns only once the
    // current job completes; null returns at once.
    lastUpdateCompleteStatus.mapLatest {
      it?.join()
      yield()
    }.first()
  }
}
