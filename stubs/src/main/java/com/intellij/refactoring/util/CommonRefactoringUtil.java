// Stand-in for the IDE platform's CommonRefactoringUtil: error display and read-only checks for refactorings.
package com.intellij.refactoring.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.usageView.UsageInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

public final class CommonRefactoringUtil {
  private CommonRefactoringUtil() {
  }

  /** Shows the refactoring's error to the user: here, on the standard error stream. */
  public static void showErrorHint(@NotNull Project project, @Nullable Editor editor, @NotNull String message, @NotNull String title,
                                   @Nullable String helpId) {
    System.err.println(title + ": " + message);
  }

  /** Shows the refactoring's error to the user: here, on the standard error stream. */
  public static void showErrorMessage(String title, String message, @Nullable String helpId, @NotNull Project project) {
    System.err.println(title + ": " + message);
  }

  /** True when the element's file may be written (or it has no file). */
  public static boolean checkReadOnlyStatus(@NotNull PsiElement element) {
    PsiFile file = element instanceof PsiFile ? (PsiFile)element : element.getContainingFile();
    VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
    return virtualFile == null || virtualFile.isWritable();
  }

  public static boolean checkReadOnlyStatus(@NotNull Project project, @NotNull PsiElement element) {
    return checkReadOnlyStatus(element);
  }

  public static boolean checkReadOnlyStatusRecursively(@NotNull Project project, @NotNull Collection<? extends PsiElement> elements,
                                                       boolean notifyOnFail) {
    return elements.stream().allMatch(CommonRefactoringUtil::checkReadOnlyStatus);
  }

  /** Orders usages from the end of each file to its start, inner ranges before the ones around them. */
  public static void sortDepthFirstRightLeftOrder(UsageInfo @NotNull [] usages) {
    Arrays.sort(usages, Comparator.<UsageInfo, String>comparing(u -> {
      VirtualFile file = u.getVirtualFile();
      return file == null ? "" : file.getPath();
    }).thenComparing(u -> u.getSegment() == null ? -1 : u.getSegment().getStartOffset(), Comparator.reverseOrder())
      .thenComparing(u -> u.getSegment() == null ? -1 : u.getSegment().getEndOffset()));
  }

  public static class RefactoringErrorHintException extends RuntimeException {
    public RefactoringErrorHintException(String message) {
      super(message);
    }
  }
}
