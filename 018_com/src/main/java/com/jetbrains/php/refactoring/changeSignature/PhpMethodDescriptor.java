/*
 * Adapts a PHP function or method to the MethodDescriptor that the change-signature dialog reads,
 * reporting its name, parameters and visibility and which of them may be edited; anonymity is
 * fixed at construction from an empty name.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.changeSignature.MethodDescriptor;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import java.util.ArrayList;
import java.util.List;

public class PhpMethodDescriptor
  implements MethodDescriptor<PhpParameterInfo, String> {
  private final boolean myIsAnonymous;
  private final Function myMethod;

  public PhpMethodDescriptor(Function method) {
    myMethod = method;
    myIsAnonymous = StringUtil.isEmpty(myMethod.getName());
  }

  public String getName() {
    return myMethod.getName();
  }

  public boolean isAnonymous() {
    return myIsAnonymous;
  }

  /**
   * Builds one PhpParameterInfo per declared parameter, using its position as the index. A
   * parameter with a default value keeps that value's source text as its initializer, so `$x = 5`
   * at position 1 gives index 1 with initializer "5"; a parameter without a default gets "".
   */
  public List<PhpParameterInfo> getParameters() {
    List<PhpParameterInfo> parameterInfos = new ArrayList<PhpParameterInfo>();

    Parameter[] parameters = myMethod.getParameters();
    for (int i = 0; i < parameters.length; i++) {
      Parameter parameter = parameters[i];
      PsiElement value = parameter.getDefaultValue();
      boolean isOptional = value != null;
      String initializer = isOptional ? value.getText() : "";

      String type = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
      parameterInfos.add(
        new PhpParameterInfo(i, parameter.getName(), type, "", initializer, parameter.isPassByRef()));
    }
    return parameterInfos;
  }

  public int getParametersCount() {
    return myMethod.getParameters().length;
  }

  /**
   * Plain functions have no access modifier and report an empty visibility.
   */
  public String getVisibility() {
    return (myMethod instanceof Method) ? ((Method)myMethod).getAccess().toString() : "";
  }

  public Function getMethod() {
    return myMethod;
  }

  /**
   * Visibility can be edited only for methods inside a class that is not an interface.
   */
  public boolean canChangeVisibility() {
    if (!(myMethod instanceof Method)) return false;
    PhpClass clazz = ((Method)myMethod).getContainingClass();
    return clazz != null && !clazz.isInterface();
  }

  public boolean canChangeParameters() {
    return true;
  }

  /**
   * Constructor names are fixed, so renaming is offered only for other functions.
   */
  public boolean canChangeName() {
    return !isConstructor();
  }

  public boolean isConstructor() {
    return (myMethod instanceof Method) && ((Method)myMethod).getMethodType(true) == Method.MethodType.CONSTRUCTOR;
  }

  /**
   * The return type is never offered for editing.
   */
  public ReadWriteOption canChangeReturnType() {
    return ReadWriteOption.None;
  }
}
