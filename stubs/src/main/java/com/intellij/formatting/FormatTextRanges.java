// Stand-in for the IDE platform's FormatTextRanges: the ranges of a document to format.
package com.intellij.formatting;

import com.intellij.openapi.util.TextRange;

import java.util.ArrayList;
import java.util.List;

public class FormatTextRanges {
  private final List<TextRange> myRanges = new ArrayList<>();

  public void add(TextRange range, boolean processHeadingWhitespace) {
    myRanges.add(range);
  }

  public List<TextRange> getRanges() {
    return myRanges;
  }
}
