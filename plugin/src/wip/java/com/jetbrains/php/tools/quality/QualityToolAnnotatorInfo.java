package com.jetbrains.php.tools.quality;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.PathUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Carries everything one quality-tool run needs: the source file, the temp copy that is analysed,
 * tool settings and limits.
 */
public class QualityToolAnnotatorInfo {
  private String myTempFile;
  private final VirtualFile myOriginalFile;
  private final PsiFile myPsiFile;
  @NotNull
  private final QualityToolValidationInspection myInspection;
  @NotNull
  private final Project myProject;
  private boolean myIsOnTheFly = true;
  private PsiElement myContextElement;
  private final String myInterpreterId;
  private final String myToolPath;
  private final int myMaxMessagesPerFile;
  private final int myTimeout;

  public QualityToolAnnotatorInfo(@NotNull PsiFile psiFile,
                                  @NotNull QualityToolValidationInspection inspection,
                                  @NotNull  Project project,
                                  @Nullable String interpreterId,
                                  @NotNull String toolPath,
                                  int maxMessagesPerFile,
                                  int timeout,
                                  boolean isOnTheFly) {
    myInspection = inspection;
    myProject = project;
    myPsiFile = psiFile;
    myOriginalFile = psiFile.getVirtualFile();
    myInterpreterId = interpreterId;
    myToolPath = toolPath;
    myMaxMessagesPerFile = maxMessagesPerFile;
    myTimeout = timeout;
    myIsOnTheFly = isOnTheFly;
  }

  /**
   * Null until setTempFile is called. Callers must set the temp file before using the path or name
   * getters.
   */
  public String getFile() {
    return myTempFile;
  }

  /**
   * The temp path with forward slashes regardless of platform.
   */
  public String getFilePath() {
    return PathUtil.toSystemIndependentName(myTempFile);
  }

  public PsiFile getPsiFile() {
    return myPsiFile;
  }

  @NotNull
  public QualityToolValidationInspection getInspection() {
    return myInspection;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @Nullable
  public String getInterpreterId() {
    return myInterpreterId;
  }

  @NotNull
  public String getToolPath() {
    return myToolPath;
  }

  public VirtualFile getOriginalFile() {
    return myOriginalFile;
  }

  public String getFileName() {
    return truncateExtension(PathUtil.getFileName(myTempFile));
  }

  public String getOriginalFileName() {
    return truncateExtension(myOriginalFile.getName());
  }

  /**
   * Strips only the last extension, so "a.test.php" becomes "a.test" and a name without a dot is
   * returned unchanged. A leading-dot name such as ".php" becomes an empty string.
   */
  private static String truncateExtension(@NotNull final String fileName) {
    final int extPos = fileName.lastIndexOf(".");
    if (extPos >= 0) {
      return fileName.substring(0, extPos);
    }
    return fileName;
  }

  public boolean isOnTheFly() {
    return myIsOnTheFly;
  }

  public void setTempFile(@NotNull String tempFile) {
    myTempFile = tempFile;
  }

  public PsiElement getContextElement() {
    return myContextElement;
  }

  public void setContextElement(final PsiElement contextElement) {
    myContextElement = contextElement;
  }

  public int getMaxMessagesPerFile() {
    return myMaxMessagesPerFile;
  }

  public int getTimeout() {
    return myTimeout;
  }
}
