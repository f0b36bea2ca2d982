/*
 * Strips an unnecessary namespace qualifier from the PHP class reference at the caret, together
 * with every equivalent reference in the same import scope. isAvailable accepts only a qualified
 * reference that PhpCodeInsightUtil reports as unnecessarily qualified, and it sets the menu text.
 * invoke then finds the scope where a use statement belongs and gathers the matching references in
 * it. In one command it adds a use statement if one is needed and strips the qualifiers.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.HashSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpReplaceQualifiedNameWithUseIntention extends PsiElementBaseIntentionAction {
  public static final String NAME = PhpBundle.message("intention.replace.qualified.name.with.use");

  @NotNull
  @Override
  public String getFamilyName() {
    return NAME;
  }

  /**
   * Goes from element to the nearest ClassReference via PhpPsiUtil.getParentByClasses and keeps it
   * only if a PhpNamespaceReference lies below it, meaning the name is written with a qualifier;
   * in any other case, including a null element, it returns null.
   */
  @Nullable
  private static ClassReference getReferenceElement(@Nullable PsiElement element) {
    if (element == null) return null;
    ClassReference classReference = PhpPsiUtil.getParentByClasses(element, false, ClassReference.class);
    if (classReference != null && PsiTreeUtil.findChildOfType(classReference, PhpNamespaceReference.class, true) != null) {
      return classReference;
    }
    return null;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {

    if (!PhpWorkaroundUtil.isIntentionAvailable(project, editor, element)) {
      return false;
    }

    ClassReference classReference = getReferenceElement(element);

    if (classReference != null && PhpCodeInsightUtil.hasUnnecessaryQualifier(classReference)) {
      // The text is set here because getText() later names the undoable command.
      setText(NAME);
      return true;
    }
    return false;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    invoke(project, getReferenceElement(element));
  }

  /**
   * Returns without changing anything when the reference has no fully qualified name or no scope
   * for a use statement can be found.
   */
  public void invoke(@NotNull final Project project, @NotNull final ClassReference originalClassReference) {
    final String originalClassReferenceFQN = originalClassReference.getFQN();
    if (originalClassReferenceFQN == null) {
      return;
    }

    final PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(originalClassReference);
    if (scopeForUseOperator == null) {
      return;
    }

    // All references are gathered before any write happens, and the set stores each one at most
    // once.
    final Set<ClassReference> references = new HashSet<ClassReference>();

    scopeForUseOperator.acceptChildren(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpElement(PhpPsiElement element) {
        // Does not descend into elements that are themselves use scopes, so references inside a
        // nested scope are left untouched.
        if (!PhpCodeInsightUtil.isScopeForUseOperator(element)) {
          super.visitPhpElement(element);
        }
      }

      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        // The original reference is excluded by identity because it is stripped on its own, and
        // only unnecessary qualifiers that are PSI-equivalent to it are collected.
        if (classReference != originalClassReference && PhpCodeInsightUtil.hasUnnecessaryQualifier(classReference)) {
          if (PsiEquivalenceUtil.areElementsEquivalent(originalClassReference, classReference)) {
            references.add(classReference);
          }
        }
      }
    });
    // Both flags are computed before the write action, and insertUse stays false when a matching
    // use statement already exists.
    final boolean requireImport = PhpCodeInsightUtil.requireImport(scopeForUseOperator, originalClassReferenceFQN);

    final boolean insertUse = requireImport && !PhpCodeInsightUtil.hasUse(scopeForUseOperator, originalClassReferenceFQN);
    // The command wraps the write action so that the use insertion and every qualifier removal
    // undo as one step.
    CommandProcessor.getInstance().executeCommand(project, new Runnable() {
      @Override
      public void run() {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          public void run() {

            // The use statement goes in before any qualifier is removed.
            if (insertUse) {
              PhpCodeEditUtil.insertUseStatement(project, originalClassReferenceFQN, scopeForUseOperator);
            }

            PhpCodeEditUtil.removeQualifier(originalClassReference);

            for (ClassReference reference : references) {
              PhpCodeEditUtil.removeQualifier(reference);
            }
          }
        });
      }
    }, getText(), null);
  }
}
