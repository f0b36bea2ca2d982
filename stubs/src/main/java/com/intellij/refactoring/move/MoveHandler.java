// Stand-in for the IDE platform's MoveHandler: the Move refactoring's entry point; here only its name.
package com.intellij.refactoring.move;

public class MoveHandler {
  public static final String REFACTORING_NAME = "Move";
}
