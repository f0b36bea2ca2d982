package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import org.jetbrains.annotations.Nullable;

/**
 * Types of PHPUnit mocks, which stand for the class they mock. Only the reading of the mocked
 * class from a call's argument is written here.
 */
public final class PhpUnitMockBuilderTP {
  private PhpUnitMockBuilderTP() {
  }

  /**
   * The FQN of the class an argument names: Foo::class or the string 'Foo' (taken as fully
   * qualified); null for anything else.
   */
  public static @Nullable String getParameterSignature(@Nullable PsiElement parameter) {
    if (parameter instanceof ClassConstantReference) {
      ClassConstantReference reference = (ClassConstantReference)parameter;
      if ("class".equalsIgnoreCase(reference.getName()) && reference.getClassReference() instanceof ClassReference) {
        return ((ClassReference)reference.getClassReference()).getFQN();
      }
      return null;
    }
    if (parameter instanceof StringLiteralExpression) {
      String name = ((StringLiteralExpression)parameter).getContents().replace("\\\\", "\\");
      if (name.isEmpty()) return null;
      return name.startsWith("\\") ? name : "\\" + name;
    }
    return null;
  }
}
