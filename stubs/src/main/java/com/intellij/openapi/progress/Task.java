// Stand-in for the IDE platform's Task: a long action; here queue() runs it at once with an indicator nobody cancels.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Task {
  private final Project myProject;
  protected final String myTitle;

  protected Task(@Nullable Project project, @NotNull String title) {
    myProject = project;
    myTitle = title;
  }

  public abstract void run(@NotNull ProgressIndicator indicator);

  public final Project getProject() {
    return myProject;
  }

  public final String getTitle() {
    return myTitle;
  }

  public void queue() {
    run(() -> false);
  }

  public abstract static class Modal extends Task {
    protected Modal(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
      super(project, title);
    }
  }

  public abstract static class Backgroundable extends Task {
    protected Backgroundable(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
      super(project, title);
    }

    protected Backgroundable(@Nullable Project project, @NotNull String title, boolean canBeCancelled,
                             @Nullable PerformInBackgroundOption backgroundOption) {
      this(project, title, canBeCancelled);
    }

    protected Backgroundable(@Nullable Project project, @NotNull String title) {
      this(project, title, true);
    }

    public void onCancel() {
    }

    /** Called after run finished without cancel; nothing here calls it. */
    public void onSuccess() {
    }
  }
}
