// Stand-in for the IDE platform's SuppressionUtil: reads the tool ids named in a suppression comment.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;

public final class SuppressionUtil {
  public static final String ALL = "ALL";

  private SuppressionUtil() {
  }

  /** True when the comma- or space-separated id list names the tool, or "ALL". */
  public static boolean isInspectionToolIdMentioned(String inspectionsList, String inspectionToolID) {
    if (inspectionsList == null) return false;
    for (String id : inspectionsList.split("[,\\s]+")) {
      String trimmed = id.trim();
      if (trimmed.equals(inspectionToolID) || trimmed.equals(ALL)) return true;
    }
    return false;
  }

  /** Whether the tool's results are suppressed at the element; the stand-in host keeps no suppressions of its own. */
  public static boolean inspectionResultSuppressed(PsiElement place, LocalInspectionTool tool) {
    return false;
  }
}
