// Stand-in for the IDE platform's SimpleCoverageAnnotator: line-coverage texts for files and directories ("75% lines covered").
package com.intellij.coverage;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SimpleCoverageAnnotator extends BaseCoverageAnnotator {
  private final Map<String, DirCoverageInfo> myDirCoverageInfos = new ConcurrentHashMap<>();

  protected SimpleCoverageAnnotator(Project project) {
    super(project);
  }

  /** The path as coverage data keys it: '/' between names. */
  public static @NotNull String getFilePath(@NotNull String path) {
    return path.replace('\\', '/');
  }

  public @Nullable String getDirCoverageInformationString(@NotNull PsiDirectory directory, @NotNull CoverageSuitesBundle currentSuite,
                                                          @NotNull CoverageDataManager manager) {
    DirCoverageInfo info = myDirCoverageInfos.get(getFilePath(directory.getVirtualFile().getPath()));
    return info == null ? null : getLinesCoverageInformationString(info);
  }

  protected @Nullable FileCoverageInfo fillInfoForUncoveredFile(@NotNull File file) {
    return new FileCoverageInfo();
  }

  protected @Nullable String getLinesCoverageInformationString(@NotNull FileCoverageInfo info) {
    return info.totalLineCount == 0 ? null : calcCoveragePercentage(info) + "% lines covered";
  }

  /** Covered lines as a whole percentage of all lines (0 when there are none). */
  protected static int calcCoveragePercentage(FileCoverageInfo info) {
    return info.totalLineCount == 0 ? 0 : (int)((double)info.coveredLineCount * 100 / info.totalLineCount);
  }
}
