// Stand-in for the IDE platform's DumbService: tells whether indexes are being built; here they never are.
package com.intellij.openapi.project;

import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.util.messages.Topic;

public class DumbService {
  public static final Topic<DumbModeListener> DUMB_MODE = new Topic<>(DumbModeListener.class);
  private static final DumbService SMART = new DumbService();

  public interface DumbModeListener {
    default void enteredDumbMode() {
    }

    default void exitDumbMode() {
    }
  }

  public static DumbService getInstance(Project project) {
    DumbService service = project == null ? null : project.getService(DumbService.class);
    return service != null ? service : SMART;
  }

  public static boolean isDumb(Project project) {
    return getInstance(project).isDumb();
  }

  public boolean isDumb() {
    return false;
  }

  // Counts the ends of dumb mode; as no dumb mode starts here, it never changes.
  public ModificationTracker getModificationTracker() {
    return ModificationTracker.NEVER_CHANGED;
  }

  public boolean isAlternativeResolveEnabled() {
    return false;
  }

  public void runWhenSmart(Runnable runnable) {
    runnable.run();
  }

  public void smartInvokeLater(Runnable runnable) {
    runnable.run();
  }

  public void runReadActionInSmartMode(Runnable runnable) {
    runnable.run();
  }

  public <T> T runReadActionInSmartMode(Computable<T> computable) {
    return computable.compute();
  }

  public void completeJustSubmittedTasks() {
  }
}
