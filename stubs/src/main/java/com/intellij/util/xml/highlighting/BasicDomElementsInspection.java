// Stand-in for the IDE platform's BasicDomElementsInspection: reports, in the XML files of a DOM model, the attribute
// values whose DOM converter gives references that resolve nowhere (with the quick fixes those references offer), on
// elements of the inspection's DOM class.
package com.intellij.util.xml.highlighting;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixProvider;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomManager;
import org.jetbrains.annotations.NotNull;

/**
 * Reports only the non-soft references on attribute values that resolve to nothing, and only on
 * tags whose DOM element has the inspection's class. The IDE's inspection checks DOM values more
 * widely, for example required values and name identity.
 */
public abstract class BasicDomElementsInspection<T extends DomElement> extends LocalInspectionTool {
  private final Class<? extends T> myDomClass;

  protected BasicDomElementsInspection(Class<? extends T> domClass) {
    myDomClass = domClass;
  }

  public Class<? extends T> getDomClass() {
    return myDomClass;
  }

  public abstract String getGroupDisplayName();

  public abstract String getShortName();

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PsiElementVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        if (!(element instanceof XmlAttributeValue) || !(element.getParent() != null && element.getParent().getParent() instanceof XmlTag tag)) return;
        if (!myDomClass.isInstance(DomManager.getDomManager(element.getProject()).getDomElement(tag))) return;
        for (PsiReference reference : element.getReferences()) {
          boolean resolved = reference instanceof PsiPolyVariantReference poly ? poly.multiResolve(false).length > 0 : reference.resolve() != null;
          if (resolved || reference.isSoft()) continue;
          LocalQuickFix[] fixes = reference instanceof LocalQuickFixProvider provider && provider.getQuickFixes() != null
                                  ? provider.getQuickFixes() : LocalQuickFix.EMPTY_ARRAY;
          holder.registerProblem(element, "Cannot resolve '" + reference.getCanonicalText() + "'", ProblemHighlightType.LIKE_UNKNOWN_SYMBOL, fixes);
        }
      }
    };
  }
}
