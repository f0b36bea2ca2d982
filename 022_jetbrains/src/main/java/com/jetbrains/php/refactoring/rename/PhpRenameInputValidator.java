/*
 * Checks a proposed new name in the rename dialog for PHP named elements matched by getPattern. A
 * file must keep its extension and pass the file-name rule; every other element goes to
 * isValidName, which picks the PhpNameUtil check for its PSI type and can also be called directly.
 * Types without a dedicated rule accept any non-empty name.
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

import org.jetbrains.annotations.NotNull;

public class PhpRenameInputValidator implements RenameInputValidator {
  @Override
  public ElementPattern<? extends PsiElement> getPattern() {
    return PlatformPatterns.psiElement(PhpNamedElement.class);
  }

  @Override
  public boolean isInputValid(String newName, PsiElement element, ProcessingContext context) {
    // A change of extension, as PhpNameUtil.getExtension reports it, is rejected before the
    // file-name rule runs.
    if (element instanceof PhpFile) {
      String oldFileName = ((PhpFile)element).getName();
      if (!PhpNameUtil.getExtension(oldFileName).equals(PhpNameUtil.getExtension(newName))){
        return false;
      }
      return PhpNameUtil.isValidFileName(newName);
    }

    // The cast relies on getPattern having limited elements to PhpNamedElement.
    return isValidName((PhpNamedElement) element, newName);
  }

  public static boolean isValidName(@NotNull PhpNamedElement element, String name) {
    // Null or empty names are invalid for every element type.
    if (name == null || name.length() == 0) return false;

    if (element instanceof Variable || element instanceof PhpDocVariable) {
      return PhpNameUtil.isValidVariableName(name);
    }
    if (element instanceof PhpClass) {
      return PhpNameUtil.isValidClassName(name);
    }
    // Order matters: an element that is both a Method and a Function gets the method rule, since
    // Method is tested first.
    if (element instanceof Method) {
      return PhpNameUtil.isValidMethodName(name);
    }
    if (element instanceof Function) {
      return PhpNameUtil.isValidFunctionName(name);
    }
    if (element instanceof Field) {
      Field field = (Field)element;
      // Class constants come in as Field, so the constant flag selects between the class-constant
      // and field rules.
      return field.isConstant() ? PhpNameUtil.isValidClassConstantName(name) : PhpNameUtil.isValidFieldName(name);
    }
    if (element instanceof Parameter) return PhpNameUtil.isValidParameterName(name);
    if (element instanceof Constant) return PhpNameUtil.isValidConstantName(name);
    if (element instanceof PhpNamespace) return PhpNameUtil.isValidNamespaceName(name);
    if (element instanceof PhpGotoLabel) return PhpNameUtil.isValidGotoLabelName(name);
    // Any other named element passes without a check.
    return true;
  }
}
