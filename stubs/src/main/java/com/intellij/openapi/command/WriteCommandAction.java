// Stand-in for the IDE platform's WriteCommandAction: a command that changes files under the write lock (here: runs at once).
package com.intellij.openapi.command;

import com.intellij.openapi.application.Result;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThrowableRunnable;

public abstract class WriteCommandAction<T> {
  private final Project myProject;
  private final String myCommandName;

  protected WriteCommandAction(Project project, String commandName, PsiFile... files) {
    myProject = project;
    myCommandName = commandName;
  }

  public Project getProject() {
    return myProject;
  }

  public String getCommandName() {
    return myCommandName;
  }

  protected abstract void run(Result<T> result) throws Throwable;

  /** Runs the action now; a failure inside comes out as a RuntimeException. */
  public Result<T> execute() {
    Result<T> result = new Result<>();
    try {
      run(result);
    }
    catch (RuntimeException | Error e) {
      throw e;
    }
    catch (Throwable e) {
      throw new RuntimeException(e);
    }
    return result;
  }

  public static void runWriteCommandAction(Project project, Runnable runnable) {
    runnable.run();
  }

  public static void runWriteCommandAction(Project project, String commandName, String groupId, Runnable runnable, PsiFile... files) {
    runnable.run();
  }

  public static Builder writeCommandAction(Project project) {
    return new Builder();
  }

  /** Builds a write command; run() runs it at once. */
  public static class Builder {
    public <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
      action.run();
    }
  }

  /** A write command whose body needs no result. */
  public abstract static class Simple<T> extends WriteCommandAction<T> {
    protected Simple(Project project, String commandName, PsiFile... files) {
      super(project, commandName, files);
    }

    @Override
    protected void run(Result<T> result) throws Throwable {
      run();
    }

    protected abstract void run() throws Throwable;
  }
}
