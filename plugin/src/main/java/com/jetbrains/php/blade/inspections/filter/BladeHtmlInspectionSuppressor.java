/*
 * Hides selected HTML and XML inspection results around Blade markup and never offers quick fixes
 * to suppress them manually. One inspection id is suppressed wherever this suppressor is asked.
 * Two others are suppressed only when the element's file includes the Blade language and the
 * element's nearest XML tag, itself included, has a name starting with "x-".
 */
package com.jetbrains.php.blade.inspections.filter;

import com.intellij.codeInsight.daemon.impl.analysis.XmlUnboundNsPrefixInspection;
import com.intellij.codeInspection.InspectionSuppressor;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.codeInspection.htmlInspections.HtmlUnknownTagInspection;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.CheckEmptyTagInspection;
import com.jetbrains.php.blade.BladeLanguage;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BladeHtmlInspectionSuppressor implements InspectionSuppressor {

  // Inspections which need to be always suppressed
  private static final List<String> ALWAYS_SUPPRESSED_INSPECTIONS = List.of(
    new XmlUnboundNsPrefixInspection().getID()
  );

  // Inspections which are suppressed inside Blade component tags ("x-...") in Blade files
  private static final List<String> SUPPRESSED_INSPECTIONS = Arrays.asList(
    new CheckEmptyTagInspection().getID(),
    new HtmlUnknownTagInspection().getID()
  );

  @Override
  public boolean isSuppressedFor(@NotNull PsiElement element, @NotNull String toolId) {
    // The always-suppressed list is checked first, so it needs neither a file nor a tag lookup.
    if (ALWAYS_SUPPRESSED_INSPECTIONS.contains(toolId)) {
      return true;
    }

    if (!SUPPRESSED_INSPECTIONS.contains(toolId)) {
      return false;
    }

    PsiFile file = element.getContainingFile();
    // A null containing file or a view provider without Blade means the element is not in a Blade
    // template, so nothing is hidden.
    if (file == null || !file.getViewProvider().hasLanguage(BladeLanguage.INSTANCE)) {
      return false;
    }

    // Only the nearest enclosing tag decides. For text inside a div nested in an x-alert tag, the
    // nearest tag is the div, so its reports stay visible.
    XmlTag xmlTag = PsiTreeUtil.getParentOfType(element, XmlTag.class, false);
    return xmlTag != null && xmlTag.getName().startsWith("x-");
  }

  @Override
  public SuppressQuickFix @NotNull [] getSuppressActions(@Nullable PsiElement element, @NotNull String toolId) {
    return SuppressQuickFix.EMPTY_ARRAY;
  }
}
