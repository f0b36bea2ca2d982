// Stand-in for the IDE platform's MoveCallback: told when a move refactoring has finished.
package com.intellij.refactoring.move;

public interface MoveCallback {
  void refactoringCompleted();
}
