/*
 * Carries what one run of a quality tool on a file needs: the inspection, project, interpreter id,
 * tool path, message limit and timeout, plus the path of the temporary file the tool runs on. The
 * temp path is unknown at construction, so setTempFile must be called before the file-name
 * getters, which all derive from it. The getTemp* methods are aliases of getFile, getFilePath and
 * getFileName. The first constructor reads its settings from a QualityToolConfiguration and
 * accepts a missing file; the second takes them directly and leaves the profile unset.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.PathUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QualityToolAnnotatorInfo<T extends QualityToolValidationInspection> {
  /**
   * Null until setTempFile is called.
   */
  private String myTempFile;
  private final VirtualFile myOriginalFile;
  private final PsiFile myPsiFile;
  @NotNull
  private final T myInspection;
  @NotNull
  private final Project myProject;
  /**
   * The initial value is overwritten by both constructors.
   */
  private boolean myIsOnTheFly = true;
  private PsiElement myContextElement;
  private final String myInterpreterId;
  private final String myToolPath;
  private final int myMaxMessagesPerFile;
  private final int myTimeout;
  /**
   * Stays null when the second constructor is used.
   */
  private InspectionProfile myProfile;

  /** Takes the interpreter, tool path and limits from the tool's configuration; the file may be absent in batch runs. */
  public QualityToolAnnotatorInfo(@Nullable PsiFile psiFile,
                                  @NotNull T inspection,
                                  InspectionProfile profile,
                                  @NotNull Project project,
                                  @NotNull QualityToolConfiguration configuration,
                                  boolean isOnTheFly) {
    myInspection = inspection;
    myProfile = profile;
    myProject = project;
    myPsiFile = psiFile;
    // With no PsiFile the original file is null, and getOriginalFileName needs it to be non-null.
    myOriginalFile = psiFile == null ? null : psiFile.getVirtualFile();
    myInterpreterId = configuration.getInterpreterId();
    myToolPath = configuration.getToolPath();
    myMaxMessagesPerFile = configuration.getMaxMessagesPerFile();
    myTimeout = configuration.getTimeout();
    myIsOnTheFly = isOnTheFly;
  }

  public QualityToolAnnotatorInfo(@NotNull PsiFile psiFile,
                                  @NotNull T inspection,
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

  public String getFile() {
    return myTempFile;
  }

  public String getFilePath() {
    // Turns backslashes into forward slashes, e.g. C:\tmp\a.php becomes C:/tmp/a.php.
    return PathUtil.toSystemIndependentName(myTempFile);
  }

  public String getTempFile() {
    return getFile();
  }

  public String getTempFilePath() {
    return getFilePath();
  }

  public String getTempFileName() {
    return getFileName();
  }

  /** The inspection profile the run was started with. */
  public InspectionProfile getProfile() {
    return myProfile;
  }

  public PsiFile getPsiFile() {
    return myPsiFile;
  }

  @NotNull
  public T getInspection() {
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
    // Temp file name without its directory or last extension, e.g. /tmp/x/foo.test.php gives
    // foo.test.
    return truncateExtension(PathUtil.getFileName(myTempFile));
  }

  public String getOriginalFileName() {
    return truncateExtension(myOriginalFile.getName());
  }

  private static String truncateExtension(@NotNull final String fileName) {
    // Only the last dot counts: a name with no dot is returned whole, and a name that starts with
    // its only dot, such as .php, becomes empty.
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

  /**
   * Optional element that a caller can attach; this class only stores and returns it.
   */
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
