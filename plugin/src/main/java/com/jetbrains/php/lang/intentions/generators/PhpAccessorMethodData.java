/*
 * Holds one generated accessor: its field, target class, doc comment, method and accessor kind.
 * The class, doc comment and method are also passed to the parent constructor. It can build a
 * one-line signature string for use as a completion lookup.
 */
package com.jetbrains.php.lang.intentions.generators;

import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class PhpAccessorMethodData extends PhpCodeUtil.AccessorMethodData {
  /**
   * An accessor is a getter, a plain setter or a fluent setter.
   */
  public enum Type { GETTER, SETTER, FLUENT_SETTER }
  private final PhpClass targetClass;
  private final PhpDocComment docComment;
  private final Method method;
  private final Type accessorType;
  private final Field classField;

  public PhpAccessorMethodData(Field field, PhpClass targetClass, PhpDocComment docComment, Method method, @NotNull Type accessorType) {
    super(targetClass, docComment, method);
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

  public String getCompletionLookupString() {
    return getCompletionLookupString(method);
  }

  @NotNull
  public static String getCompletionLookupString(@NotNull Method method) {
    // The signature is built from the method's first child text, its name and its parameter names.
    // For setName with parameter name and first child "public", the result is "public function
    // setName($name)". Parameters are joined by "," with no space.
    final StringBuilder sb = new StringBuilder();
    String modifier = method.getFirstChild().getText();
    // An empty first child adds no leading space, so the result starts with "function".
    if (!modifier.isEmpty()) {
      sb.append(modifier).append(' ');
    }
    sb.append("function ").append(method.getName()).append('(');
    boolean isFirst = true;
    for (Parameter parameter : method.getParameters()) {
      if (isFirst) {
        isFirst = false;
      } else {
        sb.append(',');
      }
      sb.append('$').append(parameter.getName());
    }
    sb.append(')');
    return sb.toString();
  }
}
