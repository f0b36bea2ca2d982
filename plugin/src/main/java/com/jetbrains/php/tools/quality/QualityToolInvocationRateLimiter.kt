/*
 * Per-project service that throttles how often each quality tool runs on each file, keeping one
 * state object per tool id and file. Callers ask shouldRun, call tryStart just before a run and
 * finish after it. Refused or deferred runs are retried later by restarting the daemon code
 * analyzer for the file, either from a delayed coroutine or when the document is saved. Every read
 * and write of a file's state is synchronized on that state object.
 */
package com.jetbrains.php.tools.quality

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.util.containers.CollectionFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class QualityToolInvocationRateLimiter(private val project: Project,
                                       private val coroutineScope: CoroutineScope) {
  /**
   * lastSeenStamp starts at Long.MIN_VALUE so the first stamp seen always counts as an edit;
   * scheduledJob is the one pending restart that is still allowed to fire.
   */
  private data class FileState(
    var lastSeenStamp: Long = Long.MIN_VALUE,
    var lastEditAtMs: Long = 0L,
    var lastRunAtMs: Long = 0L,
    var running: Boolean = false,
    var pendingAfterRun: Boolean = false,
    var pendingOnSave: Boolean = false,
    var scheduledJob: Job? = null
  )

  @JvmInline
  private value class PerToolState(val files: ConcurrentMap<VirtualFile, FileState>) {
    /**
     * Files are weak keys, so state for a file nothing else references can drop out of the map.
     */
    constructor() : this(CollectionFactory.createConcurrentWeakMap())
  }

  private val perToolState = ConcurrentHashMap<String, PerToolState>()

  init {
    // A save wakes only tools that earlier deferred this file in ON_SAVE mode.
    project.messageBus.connect().subscribe(FileDocumentManagerListener.TOPIC, object : FileDocumentManagerListener {
      override fun afterDocumentSaved(document: Document) {
        val file = FileDocumentManager.getInstance().getFile(document) ?: return
        triggerPendingOnSave(file)
      }
    })
  }

  fun shouldRun(toolId: String,
                file: VirtualFile,
                modificationStamp: Long,
                nowMs: Long,
                runMode: RateLimitedQualityToolRunMode,
                idleDelayMs: Int,
                minIntervalMs: Int,
                fileModified: Boolean): Boolean {
    val state = getFileState(toolId, file)
    synchronized(state) {
      // A new stamp counts as an edit and restarts the idle countdown.
      if (modificationStamp != state.lastSeenStamp) {
        state.lastSeenStamp = modificationStamp
        state.lastEditAtMs = nowMs
      }

      // In ON_SAVE mode a modified, unsaved file never runs; the flag makes the next save schedule
      // a restart.
      if (runMode == RateLimitedQualityToolRunMode.ON_SAVE && fileModified) {
        state.pendingOnSave = true
        return false
      }

      state.pendingOnSave = false
      // A positive delay means too soon: a restart is queued for when the wait has passed.
      val delayMs = computeDelayMs(state, nowMs, idleDelayMs, minIntervalMs)
      if (delayMs > 0) {
        scheduleRestart(state, file, delayMs)
        return false
      }

      // The running run's finish sees pendingAfterRun and schedules the retry.
      if (state.running) {
        state.pendingAfterRun = true
        return false
      }

      return true
    }
  }

  fun tryStart(toolId: String, file: VirtualFile, nowMs: Long): Boolean {
    val state = getFileState(toolId, file)
    synchronized(state) {
      // Checked again because shouldRun and tryStart lock separately, so another caller may have
      // started a run in between.
      if (state.running) {
        state.pendingAfterRun = true
        return false
      }

      state.running = true
      state.lastRunAtMs = nowMs
      return true
    }
  }

  fun finish(toolId: String,
             file: VirtualFile,
             nowMs: Long,
             runMode: RateLimitedQualityToolRunMode,
             idleDelayMs: Int,
             minIntervalMs: Int,
             fileModified: Boolean) {
    val state = getFileState(toolId, file)
    val scheduleDelay = synchronized(state) {
      state.running = false
      // This return leaves finish itself, since synchronized is inline, so nothing is scheduled.
      if (!state.pendingAfterRun) return

      state.pendingAfterRun = false
      if (runMode == RateLimitedQualityToolRunMode.ON_SAVE && fileModified) {
        state.pendingOnSave = true
        return
      }

      // The delay may be zero or negative; scheduleRestart then skips the wait.
      computeDelayMs(state, nowMs, idleDelayMs, minIntervalMs)
    }
    scheduleRestart(state, file, scheduleDelay)
  }

  private fun triggerPendingOnSave(file: VirtualFile) {
    for (tool in perToolState.values) {
      // Tools that never saw this file have no entry and are skipped.
      val state = tool.files[file] ?: continue
      val shouldRestart = synchronized(state) {
        if (!state.pendingOnSave) return@synchronized false

        state.pendingOnSave = false
        true
      }

      if (shouldRestart) {
        scheduleRestart(state, file, 0L)
      }
    }
  }

  private fun scheduleRestart(state: FileState, file: VirtualFile, delayMs: Long) {
    if (project.isDisposed || !file.isValid) return
    // The job variable must exist before launch so the coroutine can compare itself with
    // state.scheduledJob; the job starts lazily, only after it is assigned and registered, so the
    // check always sees it.
    lateinit var job: Job

    job = coroutineScope.launch(start = CoroutineStart.LAZY) {
      if (delayMs > 0) {
        delay(delayMs)
      }
      // Only the most recently scheduled job may restart highlighting
      synchronized(state) {
        if (state.scheduledJob == job) {
          state.scheduledJob = null
        }
        else {
          return@launch
        }
      }

      if (project.isDisposed || !file.isValid) return@launch
      val psiFile = readAction { PsiManager.getInstance(project).findFile(file) } ?: return@launch
      withContext(Dispatchers.EDT) {
        if (!project.isDisposed && file.isValid) {
          DaemonCodeAnalyzer.getInstance(project).restart(psiFile, "Quality tool scheduling")
        }
      }
    }

    synchronized(state) {
      // Cancelling the previous job, together with the identity check inside the coroutine, means
      // only the latest request restarts highlighting.
      state.scheduledJob?.cancel()
      state.scheduledJob = job
    }
    job.start()
  }

  private fun computeDelayMs(state: FileState, nowMs: Long, idleDelayMs: Int, minIntervalMs: Int): Long {
    var delayMs = 0L

    // Example: idleDelayMs 500 with the last edit 200 ms ago gives 300; with minIntervalMs 2000
    // and the last run 1500 ms ago the result is max(300, 500) = 500. The result never drops below
    // 0.
    if (idleDelayMs > 0) {
      val idleFor = nowMs - state.lastEditAtMs
      delayMs = max(delayMs, idleDelayMs - idleFor)
    }

    // lastRunAtMs of 0 means no run yet, so the interval does not apply.
    if (minIntervalMs > 0 && state.lastRunAtMs > 0L) {
      val sinceRun = nowMs - state.lastRunAtMs
      delayMs = max(delayMs, minIntervalMs - sinceRun)
    }

    return delayMs
  }

  private fun getFileState(toolId: String, file: VirtualFile): FileState {
    // Both lookups return the existing instance when present, which is what makes locking on the
    // returned state work across callers.
    return perToolState.computeIfAbsent(toolId) { PerToolState() }.files.computeIfAbsent(file) { FileState() }
  }
}
