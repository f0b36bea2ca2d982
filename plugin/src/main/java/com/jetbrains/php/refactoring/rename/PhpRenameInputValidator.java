/*
 * Decides whether a new name typed in a rename is valid for a PHP named element. A file rename
 * must keep the old extension and pass the file-name check. Every other element is checked by its
 * kind against the matching PhpNameUtil rule, and kinds with no rule are accepted.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.RenameInputValidator;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.PhpNameUtil;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class PhpRenameInputValidator implements RenameInputValidator {

  public ElementPattern<? extends PsiElement> getPattern() {
    // The raw cast adapts the typed pattern to the wildcard return type.
    return (ElementPattern) PlatformPatterns.psiElement(PhpNamedElement.class);
  }

  public boolean isInputValid(String newName, PsiElement element, ProcessingContext context) {
    if (element instanceof PhpFile) {
      PhpFile phpFile = (PhpFile)element;
      String oldFileName = phpFile.getName();
      String oldExt = PhpNameUtil.getExtension(oldFileName);
      String newExt = PhpNameUtil.getExtension(newName);
      // A rename where PhpNameUtil.getExtension gives a different result for the old and new names
      // is refused before the name itself is checked.
      if (!oldExt.equals(newExt)) {
        return false;
      }
      return PhpNameUtil.isValidFileName(newName);
    }


    // Non-file elements are cast to PhpNamedElement, which the pattern above restricts them to.
    return isValidName((PhpNamedElement)element, newName);
  }

  @Contract("_, null -> false")
  private static boolean isValidName(@NotNull PhpNamedElement element, String newName) {
    // Null and empty names are rejected for all element kinds, matching the contract.
    if (newName == null || newName.length() == 0) {
      return false;
    }

    if (element instanceof Variable || element instanceof PhpDocVariable) {
      return PhpNameUtil.isValidVariableName(newName);
    }

    if (element instanceof PhpClass) {
      return PhpNameUtil.isValidClassName(newName);
    }

    // The first matching instanceof decides, and Method is tested before Function.
    if (element instanceof Method) {
      return PhpNameUtil.isValidMethodName(newName);
    }

    if (element instanceof Function) {
      return PhpNameUtil.isValidFunctionName(newName);
    }

    if (element instanceof Field) {
      // Class constants are represented as fields, so isConstant selects the constant-name rule
      // over the field-name rule.
      return ((Field)element).isConstant() ? PhpNameUtil.isValidClassConstantName(newName) : PhpNameUtil.isValidFieldName(newName);
    }

    if (element instanceof Parameter) {
      return PhpNameUtil.isValidParameterName(newName);
    }

    if (element instanceof Constant) {
      return PhpNameUtil.isValidConstantName(newName);
    }

    if (element instanceof PhpNamespace) {
      return PhpNameUtil.isValidNamespaceName(newName);
    }

    if (element instanceof PhpGotoLabel) {
      return PhpNameUtil.isValidGotoLabelName(newName);
    }

    // Element kinds not listed above accept any non-empty name.
    return true;
  }
}
