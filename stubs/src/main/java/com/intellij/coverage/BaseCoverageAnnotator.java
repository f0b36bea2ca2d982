// Stand-in for the IDE platform's BaseCoverageAnnotator: turns coverage data into per-file and per-directory summaries.
package com.intellij.coverage;

import com.intellij.openapi.project.Project;

public abstract class BaseCoverageAnnotator {
  private final Project myProject;

  protected BaseCoverageAnnotator(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  /** Counted lines of one file. */
  public static class FileCoverageInfo {
    public int coveredLineCount;
    public int totalLineCount;
  }

  /** Counted files and lines below a directory. */
  public static class DirCoverageInfo extends FileCoverageInfo {
    public int coveredFilesCount;
    public int totalFilesCount;
  }
}
