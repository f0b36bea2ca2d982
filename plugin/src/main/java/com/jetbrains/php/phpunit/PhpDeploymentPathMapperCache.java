package com.jetbrains.php.phpunit;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Computes and caches the PHP command-line path mapper for a deployed (remote) PHP
 * interpreter, so callers don't have to perform an interpreter round-trip on every
 * invocation.
 *
 * <p>Usage pattern:</p>
 * <pre>
 *   PhpCommandLinePathProcessor mapper = PhpDeploymentPathMapperCache.getInstance(project)
 *       .getOrSchedule(interpreter);
 *   if (mapper == null) return null;   // mapper is being computed in the background
 *   // ... use mapper synchronously ...
 * </pre>
 *
 * <p>The first call for a given interpreter returns {@code null} and schedules a
 * background computation; once it finishes, {@link DaemonCodeAnalyzer} is restarted for
 * the project so that callers run again and pick up the new value.
 * Subsequent calls for the same interpreter hit the cache and return the mapper synchronously.</p>
 *
 * <p>{@link #clear()} should be called whenever something that could change the deployment
 * mapping changes. The generation counter discards in-flight results that are computed
 * across a {@code clear()} boundary, so a stale mapper can never repopulate the cache
 * after the configuration changes.</p>
 */
@Service(Service.Level.PROJECT)
@ApiStatus.Internal
public final class PhpDeploymentPathMapperCache {
  /**
   * Project whose daemon is restarted after each computation and that is passed to the remote
   * manager.
   */
  private final @NotNull Project myProject;
  /**
   * Interpreter ids with a computation running; keeps repeated misses from queuing duplicate
   * tasks.
   */
  private final @NotNull Set<String> myInFlight = ConcurrentHashMap.newKeySet();
  private final @NotNull AtomicLong myGeneration = new AtomicLong();

  /**
   * Mappers keyed by interpreter id, so mappers for different interpreters do not evict each other.
   */
  private final @NotNull Map<String, CachedMapper> myCachedById = new ConcurrentHashMap<>();

  public PhpDeploymentPathMapperCache(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull PhpDeploymentPathMapperCache getInstance(@NotNull Project project) {
    return project.getService(PhpDeploymentPathMapperCache.class);
  }

  /**
   * Non-blocking lookup. Returns {@code null} when no up-to-date mapper for {@code interpreter}
   * is cached yet (a background computation is then scheduled unless one is already running;
   * callers should bail out for now and let the daemon restart re-run them when it lands),
   * or an already-computed mapper otherwise.
   */
  public @Nullable PhpCommandLinePathProcessor getOrSchedule(@NotNull PhpInterpreter interpreter) {
    String interpreterId = interpreter.getId();
    CachedMapper cached = myCachedById.get(interpreterId);
    // Generation is read with the cached value; an entry from before a clear() no longer matches
    // and counts as a miss.
    long generation = myGeneration.get();
    if (cached != null && cached.generation() == generation && cached.interpreterId().equals(interpreterId)) {
      return cached.mapper();
    }
    // The generation read here goes to the task, so a clear() during the computation makes its
    // result stale.
    schedule(interpreterId, interpreter.getPhpSdkAdditionalData(), generation);
    return null;
  }

  /**
   * Drop the cache and bump the generation, so any in-flight computation finishes into a
   * dead slot. Cheap to call; safe on any thread.
   */
  public void clear() {
    // Bump before clearing, so a task that checks the generation afterwards sees the new value and
    // drops its result.
    myGeneration.incrementAndGet();
    myCachedById.clear();
  }

  private void schedule(@NotNull String interpreterId, @NotNull PhpSdkAdditionalData data, long generation) {
    // Only the first miss per interpreter schedules work; later misses return null until the task
    // ends.
    if (!myInFlight.add(interpreterId)) {
      return;
    }
    AppExecutorUtil.getAppExecutorService().execute(() -> {
      PhpCommandLinePathProcessor result;
      try {
        result = computeMapper(data);
        // Store only if no clear() happened since scheduling; otherwise a pre-clear mapper would
        // repopulate the cache.
        if (myGeneration.get() == generation) {
          myCachedById.put(interpreterId, new CachedMapper(interpreterId, generation, result));
        }
      }
      finally {
        // Released in finally so an unexpected exception does not leave the id blocked forever.
        myInFlight.remove(interpreterId);
      }

      // Restart even when the result was discarded, so callers retry and schedule for the new
      // generation.
      if (!myProject.isDisposed()) {
        DaemonCodeAnalyzer.getInstance(myProject).restart("PHP remote deployment path mapper computed");
      }
    });
  }

  private @NotNull PhpCommandLinePathProcessor computeMapper(@NotNull PhpSdkAdditionalData data) {
    PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
    try {
      // No remote manager means local path handling.
      return manager != null ? manager.createPathMapper(myProject, data) : PhpCommandLinePathProcessor.LOCAL;
    }
    catch (ExecutionException e) {
      // On failure, cache the local mapper rather than retrying; only clear() allows another
      // attempt.
      return PhpCommandLinePathProcessor.LOCAL;
    }
  }

  private record CachedMapper(@NotNull String interpreterId, long generation, @NotNull PhpCommandLinePathProcessor mapper) {
  }
}
