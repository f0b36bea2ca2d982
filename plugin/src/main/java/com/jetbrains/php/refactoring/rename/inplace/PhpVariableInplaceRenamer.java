/*
 * Renames PHP variables in place, with extra scope rules for parameters, doc variables and goto
 * labels. Each constructor gathers the names of the declarations that
 * VariableImpl.collectDeclarations finds for the element. When the rename is performed, an error
 * hint appears if the new name differs from the old one and is already among those names. Edit
 * ranges come from PhpRefactoringUtil.getVariableIdentifierRange, and a restart builds the same
 * renamer again with the original old name.
 */
package com.jetbrains.php.refactoring.rename.inplace;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.rename.inplace.VariableInplaceRenamer;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpVariableInplaceRenamer extends VariableInplaceRenamer {
  /**
   * This set is filled once per instance by collectVariables and holds plain Strings, so that
   * contains can compare by text.
   */
  private Set<CharSequence> myUsedVariableNames;

  public PhpVariableInplaceRenamer(PsiNamedElement rename, Editor editor) {
    super(rename, editor);
    collectVariables(rename);
  }

  public PhpVariableInplaceRenamer(PsiNamedElement elementToRename, Editor editor, Project project, String initialName, String oldName) {
    super(elementToRename, editor, project, initialName, oldName);
    collectVariables(elementToRename);
  }

  private void collectVariables(PsiNamedElement elementToRename) {
    Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarations(elementToRename, true, null);
    myUsedVariableNames = new THashSet<CharSequence>();
    for(PhpNamedElement declaration:declarations) {
      // The CharSequence is converted to a String because CharSequence implementations do not
      // promise equals across types. Without the conversion, contains with the inserted String
      // name could miss a match.
      myUsedVariableNames.add(declaration.getNameCS().toString());
    }
  }

  @NotNull
  @Override
  protected TextRange getRangeToRename(@NotNull PsiElement element) {
    // The element's full range, 0 to its text length, is the input that getVariableIdentifierRange
    // narrows into the span that is edited.
    return PhpRefactoringUtil.getVariableIdentifierRange(new TextRange(0, element.getTextLength()), element);
  }

  @NotNull
  @Override
  protected TextRange getRangeToRename(@NotNull PsiReference reference) {
    PsiElement element = reference.getElement();
    // For a reference, the search starts from the reference's range inside its element rather than
    // from the whole element.
    return PhpRefactoringUtil.getVariableIdentifierRange(reference.getRangeInElement(), element);
  }

  @Override
  protected boolean performRefactoring() {
    // The hint needs all three conditions. For example, renaming to a name that
    // equalsVariableNames treats as the old one shows nothing. The hint is informational only:
    // super.performRefactoring runs in every case.
    if (myElementToRename.isValid() &&
        !PhpLangUtil.equalsVariableNames(myOldName, myInsertedName) &&
        myUsedVariableNames.contains(myInsertedName)
      ) {
      CommonRefactoringUtil.showErrorHint(myProject, myEditor, PhpBundle.message("conflict.variable.with.same.name.already.exists"), "", null);
    }
    return super.performRefactoring();
  }

  @Override
  protected VariableInplaceRenamer createInplaceRenamerToRestart(PsiNamedElement variable, Editor editor, String initialName) {
    // myOldName is passed on, so a restarted renamer still compares against the name from before
    // the first edit.
    return new PhpVariableInplaceRenamer(variable, editor, myProject, initialName, myOldName);
  }

  // Narrows the rename scope for parameters, doc variables and goto labels
  @Override
  @Nullable
  protected PsiElement checkLocalScope() {
    if (myElementToRename instanceof Parameter) {
      PsiElement clazz = PhpPsiUtil.getParentByCondition(myElementToRename, PhpClass.INSTANCEOF);
      // A parameter inside a class gets null here, without asking the superclass. A parameter
      // outside any class is scoped to its whole file.
      return clazz == null ? myElementToRename.getContainingFile() : null;
    }
    if (myElementToRename instanceof PhpDocVariable) {
      PsiElement function = PhpPsiUtil.getParentByCondition(myElementToRename, Function.INSTANCEOF);
      // A doc variable with no enclosing function falls through to the superclass's choice.
      if (function != null) {
        return function;
      }
    }
    if (myElementToRename instanceof PhpGotoLabel) {
      PsiElement function = PhpPsiUtil.getParentByCondition(myElementToRename, Function.INSTANCEOF);
      if (function != null) {
        return function;
      }
      // A goto label always gets a local scope: its function if there is one, otherwise the file.
      return myElementToRename.getContainingFile();
    }
    return super.checkLocalScope();
  }
}
