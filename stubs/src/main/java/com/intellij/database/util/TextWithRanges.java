// Stand-in for the database plug-in's TextWithRanges: a text with marked ranges.
package com.intellij.database.util;

import com.intellij.openapi.util.TextRange;

import java.util.List;

public final class TextWithRanges {
  public final CharSequence text;
  public final List<TextRange> ranges;

  public TextWithRanges(CharSequence text, List<TextRange> ranges) {
    this.text = text;
    this.ranges = ranges;
  }
}
