/*
 * Adapts a PHP function or method to the platform MethodDescriptor the change-signature dialog
 * reads: name, visibility, parameters and return type, plus which of them may be edited. Plain
 * functions, methods and nameless functions take different answers, decided by type checks on the
 * wrapped Function.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.changeSignature.MethodDescriptor;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PhpMethodDescriptor implements MethodDescriptor<PhpParameterInfo, String> {
  private final boolean myIsAnonymous;
  private final Function myMethod;

  public PhpMethodDescriptor(Function method) {
    myMethod = method;
    // Decided once here; an empty name marks the function anonymous.
    myIsAnonymous = StringUtil.isEmpty(myMethod.getName());
  }

  public String getMethodAccess() {
    // Casts without a check, so this is only for descriptors wrapping a Method.
    return ((Method)myMethod).getAccess().toString();
  }

  public String getName() {
    return myMethod.getName();
  }

  public boolean isAnonymous() {
    return myIsAnonymous;
  }

  public List<PhpParameterInfo> getParameters() {
    // Each parameter keeps its original index. It is optional exactly when it has a default, whose
    // source text becomes the initializer: `$x = 5` gives "5", no default gives "".
    List<PhpParameterInfo> parameterInfos = new ArrayList<>();
    Parameter[] parameters = myMethod.getParameters();
    for (int i = 0; i < parameters.length; i++) {
      Parameter parameter = parameters[i];
      final PsiElement value = parameter.getDefaultValue();
      final boolean isOptional = value != null;
      final String initializer = isOptional ? value.getText() : "";
      final String type = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
      parameterInfos.add(new PhpParameterInfo(i, parameter.getName(), type, "", initializer, parameter.isPassByRef(),
                                              parameter.isVariadic()));
    }
    return parameterInfos;
  }

  @Override
  public int getParametersCount() {
    return myMethod.getParameters().length;
  }

  @Override
  public String getVisibility() {
    if (myMethod instanceof Method) {
      return ((Method)myMethod).getAccess().toString();
    }
    // Plain functions have no visibility.
    return "";
  }

  @Override
  public Function getMethod() {
    return myMethod;
  }

  @Override
  public boolean canChangeVisibility() {
    if (!(myMethod instanceof Method)) {
      return false;
    }
    final PhpClass clazz = ((Method)myMethod).getContainingClass();
    // Interface method visibility stays fixed, as does that of a method with no containing class.
    return clazz != null && !clazz.isInterface();
  }

  @Override
  public boolean canChangeParameters() {
    return true;
  }

  @Override
  public boolean canChangeName() {
    // Constructors and nameless functions keep their names.
    return !isConstructor() && !isAnonymous();
  }

  public boolean isConstructor() {
    if (!(myMethod instanceof Method)) {
      return false;
    }
    final PhpClass clazz = ((Method)myMethod).getContainingClass();
    // Methods of interfaces and traits never count as constructors here.
    return clazz != null && !clazz.isInterface() && !clazz.isTrait() &&
           ((Method)myMethod).getMethodType(false) == Method.MethodType.CONSTRUCTOR;
  }

  @Override
  public ReadWriteOption canChangeReturnType() {
    // Return types cannot be edited when the project language level lacks return types; above
    // that, only constructors stay read-only.
    if (!PhpProjectConfigurationFacade.getInstance(myMethod.getProject()).getLanguageLevel().hasFeature(PhpLanguageFeature.RETURN_TYPES)) {
      return ReadWriteOption.None;
    }
    return (myMethod instanceof Method)
           ? (PhpRefactoringUtil.isConstructor((Method) myMethod))
           ? ReadWriteOption.None
           : ReadWriteOption.ReadWrite
           : ReadWriteOption.ReadWrite;
  }

  @Override
  public @Nullable String getReturnTypeText() {
    return getReturnTypeText(myMethod);
  }

  public static String getReturnTypeText(Function method) {
    PsiElement typeElement = method.getReturnType();
    if (typeElement == null) {
      return null;
    }
    String typeElementText = typeElement.getText();
    // A declared type that includes null gets a "?" prefix, so `int` becomes `?int`, unless its text
    // already carries a "?" or is a union. Returns null when there is no return type element.
    if (PhpType.intersects(method.getDeclaredType(), PhpType.NULL) &&
        !typeElementText.startsWith("?") && !typeElementText.contains("|")) {
      typeElementText = "?" + typeElementText;
    }
    return typeElementText;
  }
}
