// Stand-in for the IDE platform's ArrangementUtil: small helpers for arrangement ranges and rule values.
package com.intellij.psi.codeStyle.arrangement;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementEntryType;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementModifier;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementSettingType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ArrangementUtil {
  private ArrangementUtil() {
  }

  /** The setting kind of a rule value: TYPE for an entry type, MODIFIER for a modifier, else null. */
  @Nullable
  public static ArrangementSettingType parseType(@NotNull Object value) {
    if (value instanceof ArrangementEntryType) return ArrangementSettingType.TYPE;
    if (value instanceof ArrangementModifier) return ArrangementSettingType.MODIFIER;
    return null;
  }

  /** Widens the range to whole lines when only blanks stand between it and the line start and end. */
  @NotNull
  public static TextRange expandToLineIfPossible(@NotNull TextRange range, @NotNull Document document) {
    CharSequence text = document.getCharsSequence();
    int start = range.getStartOffset();
    int lineStart = document.getLineStartOffset(document.getLineNumber(start));
    for (int i = lineStart; i < start; i++) {
      if (!isBlank(text.charAt(i))) return range;
    }
    int end = range.getEndOffset();
    int lineEnd = document.getLineEndOffset(document.getLineNumber(end));
    for (int i = end; i < lineEnd; i++) {
      if (!isBlank(text.charAt(i))) return range;
    }
    return new TextRange(lineStart, lineEnd);
  }

  /** The older name of expandToLineIfPossible. */
  @NotNull
  public static TextRange expandToLine(@NotNull TextRange range, @NotNull Document document) {
    return expandToLineIfPossible(range, document);
  }

  private static boolean isBlank(char c) {
    return c == ' ' || c == '\t';
  }
}
