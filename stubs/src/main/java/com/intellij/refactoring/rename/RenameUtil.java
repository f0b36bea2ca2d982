// Stand-in for the IDE platform's RenameUtil: helpers the rename refactoring shares.
package com.intellij.refactoring.rename;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Segment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.util.NonCodeUsageInfo;
import com.intellij.usageView.UsageInfo;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

public final class RenameUtil {
  private RenameUtil() {
  }

  /** Drops the usages that only report a clash, leaving those to rename. */
  public static void removeConflictUsages(Set<UsageInfo> usages) {
    usages.removeIf(usage -> usage instanceof UnresolvableCollisionUsageInfo);
  }

  /** Writes each usage's new text into its file's document, from the end of each file backwards so offsets hold. */
  public static void renameNonCodeUsages(Project project, NonCodeUsageInfo[] usages) {
    PsiDocumentManager documents = PsiDocumentManager.getInstance(project);
    NonCodeUsageInfo[] sorted = usages.clone();
    Arrays.sort(sorted, Comparator.comparingInt((NonCodeUsageInfo u) -> u.getSegment() == null ? -1 : u.getSegment().getStartOffset()).reversed());
    for (NonCodeUsageInfo usage : sorted) {
      Segment segment = usage.getSegment();
      PsiFile file = usage.getFile();
      Document document = segment == null || file == null ? null : documents.getDocument(file);
      if (document != null) document.replaceString(segment.getStartOffset(), segment.getEndOffset(), usage.newText);
    }
  }
}
