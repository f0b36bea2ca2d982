/*
 * Builds expressions either as a root from a variable name and display text, or through
 * createChildExpression as a child that copies the parent's path and appends one segment.
 */
package com.jetbrains.php.debug.zend.debugger.valueModel;

import org.jetbrains.annotations.NotNull;

public class ZendDebuggerExpressionImpl extends ZendDebuggerExpression {
  @NotNull
  private String myPresentation;

  public ZendDebuggerExpressionImpl(@NotNull String name, @NotNull String presentation) {
    // The path segment is trimmed, but the full expression text keeps the name exactly as given.
    myPath = new String[]{name.trim()};
    myFullName = name;
    myPresentation = presentation;
  }

  @Override
  @NotNull
  public String getLastName() {
    return myPresentation;
  }

  @Override
  @NotNull
  public ZendDebuggerExpression createChildExpression(@NotNull String path, @NotNull String presentation, @NotNull String fullName) {
    return new ZendDebuggerExpressionImpl(this, path, presentation, fullName);
  }


  private ZendDebuggerExpressionImpl(@NotNull ZendDebuggerExpression parentExpression,
                                     @NotNull String path,
                                     @NotNull String presentation,
                                     @NotNull String fullName) {
    String[] parentName = parentExpression.getPath();
    myPath = new String[parentName.length + 1];
    System.arraycopy(parentName, 0, myPath, 0, parentName.length);
    myPath[parentName.length] = path;
    // The child text is the parent's expression with the suffix appended: parent "$a" plus "[0]"
    // gives "$a[0]", with path ["$a", "0"].
    myFullName = parentExpression.getExpression() + fullName;
    myPresentation = presentation;
  }
}
