/*
 * Rewrites a fully qualified class name into the shorter name that is valid in the enclosing scope
 * for use statements. It replaces every matching occurrence in that scope, both code class
 * references and doc-comment types. isAvailable offers the action only for a fully qualified
 * ClassReference or PhpDocType at the caret that has such a scope. The shortened name must also no
 * longer be fully qualified. invoke recomputes the reference, its immediate FQN and the scope.
 * apply then collects matches without entering nested scopes and replaces them all in one undoable
 * write command.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.HashSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpSimplifyFQNIntention extends PsiElementBaseIntentionAction {

  public static final String NAME = PhpBundle.message("intention.simplify.fqn");

  @NotNull
  @Override
  public String getFamilyName() {
    return NAME;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement elementAt) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(elementAt)) {
      return false;
    }

    PhpReference reference = PhpPsiUtil.getClassReferenceAt(elementAt);
    // A null reference fails both instanceof checks, so no separate null test is needed.
    if (!(reference instanceof ClassReference) && !(reference instanceof PhpDocType)) {
      return false;
    }

    if (PhpCodeInsightUtil.isFullyQualified(reference)) {
      final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(reference);

      if (scope == null) {
        return false;
      }

      // simplify immediate fqn instead of evaluated one
      final String fqn = PhpCodeInsightUtil.getImmediateFQN(reference);
      if (fqn != null && PhpLangUtil.isFqn(fqn)) {
        // check whether simplified fqn is really fqn
        final String simplifiedFQN = PhpCodeInsightUtil.createQualifiedName(scope, fqn);

        if (!PhpLangUtil.isFqn(simplifiedFQN)) {
          // The label is set before returning true so the menu shows this action's name.
          setText(NAME);
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement elementAt) throws IncorrectOperationException {
    final PhpReference reference = PhpPsiUtil.getClassReferenceAt(elementAt);

    // invoke repeats the lookups rather than trusting isAvailable, and quietly does nothing if any
    // of them yields null.
    if (reference == null) {
      return;
    }

    final String fqn = PhpCodeInsightUtil.getImmediateFQN(reference);

    if (fqn == null) {
      return;
    }

    final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(reference);

    if (scope == null) {
      return;
    }

    apply(project, scope, fqn);
  }

  private void apply(@NotNull final Project project,
                     @NotNull final PhpPsiElement scope,
                     @NotNull final String originalFqn) {
    // Matches are gathered first and replaced afterwards, so the tree is not changed while the
    // visitor walks it.
    final Set<ClassReference> references = new HashSet<ClassReference>();
    final Set<PhpDocType> phpDocTypes = new HashSet<PhpDocType>();

    scope.acceptChildren(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpElement(PhpPsiElement element) {
        // Children of a nested use-operator scope are not visited, so occurrences inside it are
        // left unchanged.
        if (!PhpCodeInsightUtil.isScopeForUseOperator(element)) {
          super.visitPhpElement(element);
        }
      }

      @Override
      public void visitPhpDocType(PhpDocType phpDocType) {
        // Names are compared with equalsClassNames against each element's immediate FQN, the same
        // form that isAvailable checked.
        if (PhpLangUtil.equalsClassNames(originalFqn, PhpCodeInsightUtil.getImmediateFQN(phpDocType))) {
          phpDocTypes.add(phpDocType);
        }
      }

      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        if (PhpLangUtil.equalsClassNames(originalFqn, PhpCodeInsightUtil.getImmediateFQN(classReference))) {
          references.add(classReference);
        }
      }
    });


    // The shortened name is computed once for the outer scope and shared by every match.
    String simplifiedFqn = PhpCodeInsightUtil.createQualifiedName(scope, originalFqn);

    // One replacement element of each kind is built and passed to every replace call below.
    final ClassReference newClassReference = PhpPsiElementFactory.createClassReference(project, simplifiedFqn);
    final PhpDocType newPhpDocType = PhpPsiElementFactory.createPhpDocType(project, simplifiedFqn);

    // Wrapping in a command labelled with getText() makes all replacements a single undo step, and
    // the write action is required for PSI changes.
    CommandProcessor.getInstance().executeCommand(project, new Runnable() {
      @Override
      public void run() {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          @Override
          public void run() {
            for (ClassReference reference : references) {
              reference.replace(newClassReference);
            }
            for (PhpDocType type : phpDocTypes) {
              type.replace(newPhpDocType);
            }
          }
        });
      }
    }, getText(), null);
  }
}
