package com.jetbrains.php.refactoring.makeStatic;

import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter that making a method static adds: the object itself (index -1, no field) or one
 * field the body reads, with the references to that field that the parameter replaces. It joins
 * the method's other parameters in the change-signature pass.
 */
public class PhpMakeStaticParameterInfo extends PhpParameterInfo {
  public final String name;
  public boolean myPassAsParameter;
  public Field field;
  public final List<FieldReference> fieldReferences = new ArrayList<>();

  public PhpMakeStaticParameterInfo(int index, String name, boolean passAsParameter) {
    super(index, name);
    this.name = name;
    myPassAsParameter = passAsParameter;
  }
}
