// Stand-in for the database plug-in's AsyncUtil: runs database work under progress; here on the calling thread.
package com.intellij.database.dataSource;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.wm.ex.ProgressIndicatorEx;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

public final class AsyncUtil {
  /** The stand-in has no event thread; work meant for it runs where it is handed over. */
  public static final Executor EDT_EXECUTOR = Runnable::run;

  private AsyncUtil() {
  }

  public static <T> CompletionStage<T> cancelled() {
    CompletableFuture<T> result = new CompletableFuture<>();
    result.cancel(false);
    return result;
  }

  public static ProgressIndicatorEx createBackgroundIndicator(Project project, String title) {
    return () -> false;
  }

  public static <T> CompletionStage<T> runTask(Supplier<? extends CompletionStage<T>> task, ProgressIndicator indicator) {
    return task.get();
  }

  public static void underProgress(Runnable runnable, ProgressIndicator indicator) {
    runnable.run();
  }

  public static <T> T underProgress(Computable<T> computable, ProgressIndicator indicator) {
    return computable.compute();
  }
}
