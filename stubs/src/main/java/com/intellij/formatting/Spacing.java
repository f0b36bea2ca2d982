// Stand-in for the IDE platform's Spacing: the spaces and line breaks the formatter puts between two blocks.
package com.intellij.formatting;

import com.intellij.openapi.util.TextRange;

public class Spacing {
  private final int myMinSpaces;
  private final int myMaxSpaces;
  private final int myMinLineFeeds;
  private final boolean myKeepLineBreaks;
  private final int myKeepBlankLines;
  private final boolean myReadOnly;

  protected Spacing(int minSpaces, int maxSpaces, int minLineFeeds, boolean keepLineBreaks, int keepBlankLines, boolean readOnly) {
    myMinSpaces = minSpaces;
    myMaxSpaces = maxSpaces;
    myMinLineFeeds = minLineFeeds;
    myKeepLineBreaks = keepLineBreaks;
    myKeepBlankLines = keepBlankLines;
    myReadOnly = readOnly;
  }

  public static Spacing createSpacing(int minSpaces, int maxSpaces, int minLineFeeds, boolean keepLineBreaks, int keepBlankLines) {
    return new Spacing(minSpaces, maxSpaces, minLineFeeds, keepLineBreaks, keepBlankLines, false);
  }

  /** Here the line feed depends on nothing: the range is not watched, so this is plain spacing. */
  public static Spacing createDependentLFSpacing(int minSpaces, int maxSpaces, TextRange dependency, boolean keepLineBreaks,
                                                 int keepBlankLines) {
    return new Spacing(minSpaces, maxSpaces, 0, keepLineBreaks, keepBlankLines, false);
  }

  /** As above; the rule saying when the range's line feeds count is kept by no engine here. */
  public static Spacing createDependentLFSpacing(int minSpaces, int maxSpaces, TextRange dependency, boolean keepLineBreaks,
                                                 int keepBlankLines, DependentSpacingRule rule) {
    return createDependentLFSpacing(minSpaces, maxSpaces, dependency, keepLineBreaks, keepBlankLines);
  }

  public static Spacing getReadOnlySpacing() {
    return new Spacing(0, 0, 0, true, 0, true);
  }

  public int getMinSpaces() {
    return myMinSpaces;
  }

  public int getMaxSpaces() {
    return myMaxSpaces;
  }

  public int getMinLineFeeds() {
    return myMinLineFeeds;
  }

  public boolean shouldKeepLineFeeds() {
    return myKeepLineBreaks;
  }

  public int getKeepBlankLines() {
    return myKeepBlankLines;
  }

  public boolean isReadOnly() {
    return myReadOnly;
  }
}
