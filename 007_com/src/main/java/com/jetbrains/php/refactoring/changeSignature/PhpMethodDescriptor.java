/*
 * Describes a PHP function or method to the change-signature refactoring. It reads the name,
 * visibility and parameter list from the wrapped Function and answers which parts may be edited.
 * Visibility and constructor checks apply only to methods whose containing class exists and is not
 * an interface.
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

public class PhpMethodDescriptor implements MethodDescriptor<PhpParameterInfo,String> {
  /**
   * Fixed at construction: a function with an empty or null name counts as anonymous.
   */
  private final boolean myIsAnonymous;
  private final Function myMethod;

  public PhpMethodDescriptor(Function method) {
    myMethod = method;
    myIsAnonymous = StringUtil.isEmpty(myMethod.getName());
  }

  public String getMethodAccess() {
    return ((Method)myMethod).getAccess().toString();
  }

  public String getName() {
    return myMethod.getName();
  }

  public boolean isAnonymous() {
    return myIsAnonymous;
  }

  /**
   * Builds a new list on each call, with one entry per declared parameter in declaration order and
   * its position as the index. A parameter with a default value is optional, and the default's
   * source text becomes the initializer; otherwise the initializer is empty.
   */
  public List<PhpParameterInfo> getParameters() {
    List<PhpParameterInfo> parameterInfos = new ArrayList<PhpParameterInfo>();
    final Parameter[] parameters = myMethod.getParameters();
    for (int i = 0; i < parameters.length; i++) {
      Parameter parameter = parameters[i];
      PsiElement value = parameter.getDefaultValue();
      boolean isOptional = value != null;
      String initializer = isOptional ? value.getText() :"";

     final String type = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
      parameterInfos.add(new PhpParameterInfo(i, parameter.getName(), type, "", initializer, parameter.isPassByRef(),parameter.isVariadic()));
    }
    return parameterInfos;
  }

  public int getParametersCount() {
    return myMethod.getParameters().length;
  }

  public String getVisibility() {
    // Plain functions have no access modifier, so they report an empty visibility.
    return myMethod instanceof Method ? ((Method)myMethod).getAccess().toString() : "";
  }

  public Function getMethod() {
    return myMethod;
  }

  /**
   * Only a method whose containing class exists and is not an interface may change visibility;
   * plain functions return false.
   */
  public boolean canChangeVisibility() {
    if (!(myMethod instanceof Method)) {
      return false;
    }

    final PhpClass clazz = ((Method)myMethod).getContainingClass();
    return clazz != null && !clazz.isInterface();
  }

  public boolean canChangeParameters() {
    return true;
  }

  public boolean canChangeName() {
    // Constructors and anonymous functions keep their names.
    return !isConstructor() && !isAnonymous();
  }

  public boolean isConstructor() {
    if (!(myMethod instanceof Method)){
      return false;
    }

    final PhpClass clazz = ((Method)myMethod).getContainingClass();
    // Methods declared in interfaces or traits never count as constructors, even when their method
    // type is constructor.
    return clazz != null && !clazz.isInterface() && !clazz.isTrait() && ((Method)myMethod).getMethodType(false) == Method.MethodType.CONSTRUCTOR;
  }

  public ReadWriteOption canChangeReturnType() {
    // The return type is never offered for editing.
    return ReadWriteOption.None;
  }
}
