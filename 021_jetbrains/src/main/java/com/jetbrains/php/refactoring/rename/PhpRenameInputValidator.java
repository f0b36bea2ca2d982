/*
 * Checks the name entered when a PHP element is renamed. getPattern limits the validator to
 * PhpNamedElement instances. isInputValid sends files to an extension and file-name check and
 * sends every other element to isValidName, which applies the PhpNameUtil rule for that element's
 * kind. isValidName is public and static, so other code can reuse the same per-kind rules without
 * a validator instance.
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
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.PhpNameUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRenameInputValidator implements RenameInputValidator {
  @Nullable
  public ElementPattern<? extends PsiElement> getPattern() {
    return PlatformPatterns.psiElement(PhpNamedElement.class);
  }

  /**
   * A file rename must keep the extension that PhpNameUtil.getExtension extracts; for example,
   * going from a.php to b.inc is rejected before the file-name rules run. Any element that is not
   * a PhpFile is cast to PhpNamedElement, so it has to be one.
   */
  public boolean isInputValid(String newName, PsiElement element, ProcessingContext context) {
    if (element instanceof PhpFile) {
      final String oldFileName = ((PhpFile) element).getName();
      if (!PhpNameUtil.getExtension(oldFileName).equals(PhpNameUtil.getExtension(newName))) {
        return false;
      }
      return PhpNameUtil.isValidFileName(newName);
    }
    return isValidName((PhpNamedElement) element, newName);
  }

  /**
   * Null and empty names fail first, so the per-kind checks never see them. The branches are
   * tested in order, so an element matching several types takes the first matching rule; Method is
   * checked before Function. A Field that is a class constant uses the class-constant rule instead
   * of the field rule. Kinds not listed here accept any non-empty name.
   */
  public static boolean isValidName(@NotNull PhpNamedElement element, @Nullable String newName) {
    if (newName == null || newName.length() == 0) {
      return false;
    }

    if (element instanceof Variable || element instanceof PhpDocVariable) {
      return PhpNameUtil.isValidVariableName(newName);
    } else if (element instanceof PhpClass) {
      return PhpNameUtil.isValidClassName(newName);
    } else if (element instanceof Method) {
      return PhpNameUtil.isValidMethodName(newName);
    } else if (element instanceof Function) {
      return PhpNameUtil.isValidFunctionName(newName);
    } else if (element instanceof Field) {
      if (((Field) element).isConstant()) {
        return PhpNameUtil.isValidClassConstantName(newName);
      }
      return PhpNameUtil.isValidFieldName(newName);
    } else if (element instanceof Parameter) {
      return PhpNameUtil.isValidParameterName(newName);
    } else if (element instanceof Constant) {
      return PhpNameUtil.isValidConstantName(newName);
    } else if (element instanceof PhpNamespace) {
      return PhpNameUtil.isValidNamespaceName(newName);
    } else {
      return true;
    }
  }
}
