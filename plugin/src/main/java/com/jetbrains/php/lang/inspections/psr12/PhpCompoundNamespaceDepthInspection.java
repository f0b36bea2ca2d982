/*
 * Reports entries of grouped PHP use statements whose target's immediate namespace is more than
 * two levels deep, and offers a fix that moves them out of the group. The visitor checks each use,
 * counts the backslashes in the immediate namespace name, and registers a problem on the target
 * reference with a shared quick fix. The fix climbs from that reference to its use list. It then
 * either rewrites the offending entry as its own use statement or, when the list has only one
 * declaration, passes the list to the split-group-use intention.
 */
package com.jetbrains.php.lang.inspections.psr12;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.intentions.groupUse.PhpSplitSelectedGroupUseStatementIntention;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpCompoundNamespaceDepthInspection extends PhpInspection implements CleanupLocalInspectionTool {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    // One fix instance is created per visitor and shared by every problem it registers, which
    // works because the fix keeps no state.
    final ExtractUseQuickFix QUICK_FIX = ExtractUseQuickFix.createInstance();
    return new PhpElementVisitor() {
      @Override
      public void visitPhpUse(final PhpUse expression) {
        // The check looks exactly two levels up, so a use is inspected only when a use list is its
        // grandparent.
        PsiElement parent = expression.getParent().getParent();
        if (parent instanceof PhpUseList) {
          PhpReference reference = expression.getTargetReference();
          if (reference != null) {
            final String immediateNamespaceName = reference.getImmediateNamespaceName();
            // depth > 2
            if (StringUtil.countChars(immediateNamespaceName, '\\') > 1) {
              // The problem is anchored on the target reference, so the fix's descriptor element
              // sits inside the use and its list.
              holder.registerProblem(reference,
                                     PhpBundle
                                       .message("inspection.message.psr.compound.namespace.with.depth.more.than.two.levels"),
                                     QUICK_FIX);
            }
          }
        }
      }
    };
  }

  private static final class ExtractUseQuickFix implements LocalQuickFix {
    private static ExtractUseQuickFix createInstance() {
      return new ExtractUseQuickFix();
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("psr.12.extract.namespace");
    }

    @Override
    public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
      final PsiElement element = descriptor.getPsiElement();
      final PhpUseList useList = PhpPsiUtil.getParentOfClass(element, PhpUseList.class);
      if (useList == null) {
        return;
      }

      // With several declarations only the reported entry is pulled out; with one, the whole list
      // is split instead.
      if (useList.getDeclarations().length > 1) {
        final PhpUse use = PhpPsiUtil.getParentOfClass(element, PhpUse.class);
        final PhpNamespaceReference namespaceReference = useList.getNamespaceReference();
        if (namespaceReference != null && use != null) {
          // The new statement keeps the entry's keyword and alias and names the target as the
          // fully qualified group prefix joined with the entry's own reference text.
          final PhpUseList newUseList =
            PhpPsiElementFactory.createUseStatementWithKeyword(project, PhpGroupUseElement.getKeyword(use, useList),
                                                               PhpLangUtil
                                                                 .concat(PhpLangUtil.toFQN(namespaceReference.getFullName()),
                                                                         PhpUseImpl.getReferenceText(use)), use.getAliasName());
          // Inserting before deleting puts the new statement where the list was;
          // deleteUseOrUseList then removes the entry, or the list itself.
          useList.getParent().addBefore(newUseList, useList);
          PhpCodeEditUtil.deleteUseOrUseList(use, useList);
        }
      }
      else {
        PhpSplitSelectedGroupUseStatementIntention.splitUseList(project, useList);
      }
    }
  }
}
