/*
 * Offers and applies an intention that rewrites a fully qualified PHP class, constant or function
 * name, including PHPDoc types, into the shorter name valid in its enclosing use-scope.
 * isAvailable checks the reference kind and whether that scope yields a name that is no longer
 * fully qualified. invoke looks up the reference, FQN and scope again, then dispatches by
 * reference kind. Each replace method first collects the matching references in the scope with
 * PhpReferenceInScopeCollector and builds replacement elements once. It then swaps them all in one
 * undoable command run inside a write action.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpSimplifyFQNIntention extends PsiElementBaseIntentionAction {
  /**
   * NAME serves as the family name and as the text set in isAvailable; the replace methods later
   * pass getText() as the command name.
   */
  public static final String NAME = PhpBundle.message("intention.simplify.fqn");

  @NotNull
  @Override
  public String getFamilyName() {
    return NAME;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }

    // Only these four kinds are handled; a null reference fails every instanceof test and ends
    // here with false.
    final PhpReference reference = PhpPsiUtil.getClassReferenceAt(element);
    if (!(reference instanceof ClassReference) && !(reference instanceof PhpDocType) && !(reference instanceof ConstantReference) &&
        !(reference instanceof FunctionReference)) {
      return false;
    }

    // A reference inside a @coversDefaultClass doc tag is excluded, so that tag keeps its fully
    // qualified argument.
    PhpDocTag docTag = (PhpDocTag)PhpPsiUtil.getParentByCondition(reference, PhpDocTag.INSTANCEOF);
    if (docTag != null && StringUtil.equals(docTag.getName(), "@coversDefaultClass")) {
      return false;
    }

    // Only a fully qualified reference inside some use-scope can be shortened; otherwise the
    // method falls through to false.
    if (PhpCodeInsightUtil.isFullyQualified(reference)) {
      final PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(reference);
      if (scopeForUseOperator == null) {
        return false;
      }

      final String fqn = PhpCodeInsightUtil.getImmediateFQN(reference);
      if (fqn != null && PhpLangUtil.isFqn(fqn)) {
        // The intention is shown only when the name built for this scope is no longer fully
        // qualified. That means writing it in this scope actually drops the leading qualification.
        final String nsl = PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, fqn);
        if (!PhpLangUtil.isFqn(nsl)) {
          setText(NAME);
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final PhpReference reference = PhpPsiUtil.getClassReferenceAt(element);
    if (reference == null) {
      return;
    }

    final String fqn = PhpCodeInsightUtil.getImmediateFQN(reference);
    if (fqn == null) {
      return;
    }

    final PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(reference);
    if (scopeForUseOperator == null) {
      return;
    }

    // Constants and functions are tested first, so ClassReference and PhpDocType both end up in
    // replaceClassReference.
    if (reference instanceof ConstantReference) {
      replaceConstantReference(project, scopeForUseOperator, fqn);
    } else if (reference instanceof FunctionReference) {
      replaceFunctionReference(project, scopeForUseOperator, fqn);
    } else {
      replaceClassReference(project, scopeForUseOperator, fqn);
    }
  }

  private void replaceConstantReference(@NotNull final Project project, @NotNull final PhpPsiElement scopeForUseOperator,
                                        @NotNull final String originalFqn) {
    final Set<ConstantReference> references = new HashSet<>();
    // Visiting the children rather than the scope element keeps the scope itself out of the
    // collector's isScopeForUseOperator check. References are gathered before any edit, so the
    // tree is not changed while it is walked.
    scopeForUseOperator.acceptChildren(new PhpReferenceInScopeCollector() {
      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
        // Matching compares FQNs, so every occurrence of the same constant in the scope is
        // rewritten, not only the one at the caret.
        if (PhpLangUtil.equalsClassNames(originalFqn, PhpCodeInsightUtil.getImmediateFQN(reference))) {
          references.add(reference);
        }
      }
    });

    final String qualifiedName = PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, originalFqn);
    final ConstantReference newConstantReference = PhpPsiElementFactory.createConstantReference(project, qualifiedName);

    // executeCommand wraps the write action, so all replacements undo as a single step labelled
    // with the intention text.
    CommandProcessor.getInstance().executeCommand(project, () -> ApplicationManager.getApplication().runWriteAction(() -> {
      for (PhpReference reference : references) {
        reference.replace(newConstantReference);
      }
    }), getText(), null);
  }

  private void replaceFunctionReference(@NotNull final Project project, @NotNull final PhpPsiElement scopeForUseOperator,
                                        @NotNull final String originalFqn) {
    final Set<FunctionReference> references = new HashSet<>();
    scopeForUseOperator.acceptChildren(new PhpReferenceInScopeCollector() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        if (PhpLangUtil.equalsClassNames(originalFqn, PhpCodeInsightUtil.getImmediateFQN(reference))) {
          references.add(reference);
        }
      }
    });

    String qualifiedName = PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, originalFqn);
    // The appended "()" makes the factory parse a call, whose namespace part and identifier serve
    // as templates. For example, a qualified name "foo" gives "foo()" with no namespace reference,
    // so newNamespaceReference is null.
    final FunctionReference functionReference = PhpPsiElementFactory.createFunctionReference(project, qualifiedName + "()");
    final PhpNamespaceReference newNamespaceReference = (PhpNamespaceReference)PhpPsiUtil.getChildByCondition(functionReference, PhpNamespaceReference.INSTANCEOF);
    final PsiElement newIdentifier = PhpPsiUtil.getChildOfType(functionReference, PhpTokenTypes.IDENTIFIER);
    assert newIdentifier != null: "Failed to find identifier in '" + functionReference.getText() + "'";

    CommandProcessor.getInstance().executeCommand(project, () -> ApplicationManager.getApplication().runWriteAction(() -> {
      // Only the namespace prefix and identifier of each call are replaced, so its argument list
      // stays untouched.
      for (FunctionReference reference : references) {
        final PsiElement identifier = PhpPsiUtil.getChildOfType(reference, PhpTokenTypes.IDENTIFIER);
        final PsiElement namespaceReference = PhpPsiUtil.getChildByCondition(reference, PhpNamespaceReference.INSTANCEOF);
        if (namespaceReference != null) {
          // When the shortened name has no namespace part, the existing prefix is deleted instead
          // of replaced.
          if (newNamespaceReference == null) {
            namespaceReference.getParent().deleteChildRange(namespaceReference, namespaceReference);
          } else {
            namespaceReference.replace(newNamespaceReference);
          }
        }

        assert identifier != null: "Failed to find identifier in '" + reference.getText() + "'";
        identifier.replace(newIdentifier);
      }
    }), getText(), null);
  }

  private void replaceClassReference(@NotNull final Project project, @NotNull final PhpPsiElement scopeForUseOperator,
                                     @NotNull final String originalFqn) {
    final Set<ClassReference> references = new HashSet<>();
    final Set<PhpDocType> phpDocTypes = new HashSet<>();
    // One pass gathers both code class references and PHPDoc types that resolve to the same FQN.
    scopeForUseOperator.acceptChildren(new PhpReferenceInScopeCollector() {
      @Override
      public void visitPhpDocType(PhpDocType phpDocType) {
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

    final String qualifiedName = PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, originalFqn);
    final ClassReference newClassReference = PhpPsiElementFactory.createClassReference(project, qualifiedName);
    final PhpDocType newPhpDocType = PhpPsiElementFactory.createPhpDocType(project, qualifiedName);
    // A second doc-type template with a "[]" suffix keeps the array marker. For example, "\A\B[]"
    // becomes the short name plus "[]" rather than losing the brackets.
    final PhpDocType newPluralPhpDocType = PhpPsiElementFactory.createPhpDocType(project, qualifiedName + "[]");

    CommandProcessor.getInstance().executeCommand(project, () -> ApplicationManager.getApplication().runWriteAction(() -> {
      for (ClassReference reference : references) {
        reference.replace(newClassReference);
      }
      for (PhpDocType phpDocType : phpDocTypes) {
        // The choice between the plural and plain template is made from each doc type's own text.
        if (PhpType.isPluralType(phpDocType.getText())) {
          phpDocType.replace(newPluralPhpDocType);
        } else {
          phpDocType.replace(newPhpDocType);
        }
      }
    }), getText(), null);
  }

  /**
   * Because non-trait use statements are not descended into, the names inside import declarations
   * are never collected and keep their full form. Trait imports are still walked.
   */
  private static class PhpReferenceInScopeCollector extends PhpRecursiveElementVisitor {
    // Does not descend into nested use-scopes or into non-trait use statements
    @Override
    public void visitPhpElement(PhpPsiElement element) {
      if (!PhpCodeInsightUtil.isScopeForUseOperator(element) && (!(element instanceof PhpUse) || ((PhpUse)element).isTraitImport())) {
        super.visitPhpElement(element);
      }
    }
  }
}
