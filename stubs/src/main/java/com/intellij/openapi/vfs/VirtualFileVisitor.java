// Stand-in for the IDE platform's VirtualFileVisitor: visits a file tree, told per directory whether to go inside.
package com.intellij.openapi.vfs;

public abstract class VirtualFileVisitor<T> {
  public static final Result CONTINUE = new Result(false);
  public static final Result SKIP_CHILDREN = new Result(true);

  public static final class Result {
    public final boolean skipChildren;

    private Result(boolean skipChildren) {
      this.skipChildren = skipChildren;
    }
  }

  /** Whether to go inside the file; true by default. */
  public boolean visitFile(VirtualFile file) {
    return true;
  }

  public Result visitFileEx(VirtualFile file) {
    return visitFile(file) ? CONTINUE : SKIP_CHILDREN;
  }

  public void afterChildrenVisited(VirtualFile file) {
  }
}
