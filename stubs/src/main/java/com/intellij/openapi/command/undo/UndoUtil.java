// Stand-in for the IDE platform's UndoUtil: marks documents whose changes are not undoable (no undo is kept here).
package com.intellij.openapi.command.undo;

import com.intellij.openapi.editor.Document;

public final class UndoUtil {
  private UndoUtil() {
  }

  public static void disableUndoFor(Document document) {
  }
}
