/*
 * Models a debugger expression as a path of name segments plus full expression text, holding the
 * value last assigned to it. Subclasses supply the displayed name and build children that extend
 * the parent; until setValue is called the value is the shared NULL_VALUE.
 */
package com.jetbrains.php.debug.zend.debugger.valueModel;

import org.jetbrains.annotations.NotNull;

public abstract class ZendDebuggerExpression {

  public enum ChildType {
    ARRAY_ITEM,
    OBJECT_FIElD,
    STATIC_FIELD
  }

  protected String[] myPath;
  protected String myFullName;
  protected ZendDebuggerExpressionValue myExpressionValue = ZendDebuggerExpressionValue.NULL_VALUE;

  @NotNull
  public String[] getPath() {
    return myPath;
  }

  @NotNull
  public abstract String getLastName();

  @NotNull
  public String getExpression() {
    return myFullName;
  }

  public void setValue(@NotNull ZendDebuggerExpressionValue expressionValue) {
    myExpressionValue = expressionValue;
  }

  @NotNull
  public ZendDebuggerExpressionValue getValue() {
    return myExpressionValue;
  }

  @NotNull
  public abstract ZendDebuggerExpression createChildExpression(String path, String presentation, String fullName);

  @Override
  public String toString() {
    return getLastName() + " = " + getValue().getValueAsString();
  }
}
