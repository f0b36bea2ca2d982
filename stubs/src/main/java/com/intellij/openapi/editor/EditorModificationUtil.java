// Stand-in for the IDE platform's EditorModificationUtil: edits an editor's text at its caret.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public final class EditorModificationUtil {
  private EditorModificationUtil() {
  }

  /** Moves the caret by the given number of characters. */
  public static void moveCaretRelatively(@NotNull Editor editor, int caretShift) {
    editor.getCaretModel().moveToOffset(editor.getCaretModel().getOffset() + caretShift);
  }

  /** Inserts the text at the caret and moves the caret past it; returns the new caret offset. */
  public static int insertStringAtCaret(@NotNull Editor editor, @NotNull String s) {
    int offset = editor.getCaretModel().getOffset();
    editor.getDocument().insertString(offset, s);
    editor.getCaretModel().moveToOffset(offset + s.length());
    return offset + s.length();
  }

  /** With toMove false the caret stays before the inserted text. */
  public static int insertStringAtCaret(@NotNull Editor editor, @NotNull String s, boolean toMove) {
    int offset = editor.getCaretModel().getOffset();
    if (toMove) return insertStringAtCaret(editor, s);
    editor.getDocument().insertString(offset, s);
    return offset;
  }

  /** The same; overwrite mode is not modelled here. */
  public static int insertStringAtCaret(@NotNull Editor editor, @NotNull String s, boolean toProcessOverwriteMode, boolean toMove) {
    return insertStringAtCaret(editor, s, toMove);
  }

  /** Inserts the text at the caret; with toMove the caret goes caretShift characters past where the text starts. */
  public static int insertStringAtCaret(@NotNull Editor editor, @NotNull String s, boolean toMove, int caretShift) {
    int offset = editor.getCaretModel().getOffset();
    editor.getDocument().insertString(offset, s);
    if (toMove) editor.getCaretModel().moveToOffset(offset + caretShift);
    return toMove ? offset + caretShift : offset;
  }

  /** Types the text at the caret (no block selection here); the caret moves past it when toMoveCaret. */
  public static void typeInStringAtCaretHonorBlockSelection(@NotNull Editor editor, @NotNull String s, boolean toMoveCaret) {
    insertStringAtCaret(editor, s, toMoveCaret);
  }
}
