/*
 * Holds one generated accessor (getter, setter or fluent setter) together with the class it goes
 * into, the field it serves and the doc comment that precedes it; the constructor stores these and
 * the getters return them unchanged. getCompletionLookupString derives a one-line signature from
 * the stored method for use as a completion lookup string.
 */
package com.jetbrains.php.lang.intentions.generators;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

import org.jetbrains.annotations.NotNull;

public class PhpAccessorMethodData {
  public enum Type {
    GETTER, SETTER, FLUENT_SETTER,
  }

  private PhpClass targetClass;
  private PhpDocComment docComment;
  private Method method;
  private Type accessorType;
  private Field classField;

  public PhpAccessorMethodData(Field field, PhpClass targetClass, PhpDocComment docComment, Method method, @NotNull Type accessorType) {
    this.targetClass = targetClass;
    this.docComment = docComment;
    this.method = method;
    this.accessorType = accessorType;
    classField = field;
  }

  public PhpDocComment getDocComment() {
    return docComment;
  }

  public Method getMethod() {
    return method;
  }

  public PhpClass getTargetClass() {
    return targetClass;
  }

  public Type getAccessorType() {
    return accessorType;
  }

  public Field getClassField() {
    return classField;
  }

  /**
   * Builds the modifier text, "function", the method name and the parameters as $name joined by
   * bare commas, with no types or defaults; e.g. a method setFoo with parameters a and b gives
   * "<modifier> function setFoo($a,$b)".
   */
  public String getCompletionLookupString() {
    StringBuilder sb = new StringBuilder();
    PhpModifier modifier = method.getModifier();
    sb.append(modifier.toString()).append(' ').append("function ").append(method.getName()).append('(');
    boolean isFirst = true;
    for (Parameter parameter : method.getParameters()) {

      if (isFirst) {
        isFirst = false;
      }
      else {
        sb.append(',');
      }
      sb.append('$').append(parameter.getName());
    }
    sb.append(')');

    return sb.toString();
  }
}
