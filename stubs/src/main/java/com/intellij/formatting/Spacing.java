// Stand-in for the IDE platform's Spacing: the spaces and line breaks the formatter puts between two blocks. A dependent
// spacing asks for line feeds by its rule when the text of its range has (or has not) line feeds.
package com.intellij.formatting;

import com.intellij.openapi.util.TextRange;

public class Spacing {
  private final int myMinSpaces;
  private final int myMaxSpaces;
  private final int myMinLineFeeds;
  private final boolean myKeepLineBreaks;
  private final int myKeepBlankLines;
  private final boolean myReadOnly;
  private TextRange myDependency;
  private DependentSpacingRule myRule;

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

  /** A line feed when the range has line feeds. */
  public static Spacing createDependentLFSpacing(int minSpaces, int maxSpaces, TextRange dependency, boolean keepLineBreaks,
                                                 int keepBlankLines) {
    return createDependentLFSpacing(minSpaces, maxSpaces, dependency, keepLineBreaks, keepBlankLines,
                                    new DependentSpacingRule(DependentSpacingRule.Trigger.HAS_LINE_FEEDS)
                                      .registerData(DependentSpacingRule.Anchor.MIN_LINE_FEEDS, 1));
  }

  /** The rule's line feeds when the range's text meets its trigger. */
  public static Spacing createDependentLFSpacing(int minSpaces, int maxSpaces, TextRange dependency, boolean keepLineBreaks,
                                                 int keepBlankLines, DependentSpacingRule rule) {
    Spacing spacing = new Spacing(minSpaces, maxSpaces, 0, keepLineBreaks, keepBlankLines, false);
    spacing.myDependency = dependency;
    spacing.myRule = rule;
    return spacing;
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

  /** The line feeds asked for in the text being formatted: for a dependent spacing, as its rule says for its range's text. */
  public int getMinLineFeeds(CharSequence text) {
    if (myDependency == null) return myMinLineFeeds;
    int start = Math.min(myDependency.getStartOffset(), text.length()), end = Math.min(myDependency.getEndOffset(), text.length());
    boolean hasLineFeeds = text.subSequence(start, end).toString().indexOf('\n') >= 0;
    boolean applies = hasLineFeeds == (myRule.getTrigger() == DependentSpacingRule.Trigger.HAS_LINE_FEEDS);
    return applies ? Math.max(myMinLineFeeds, myRule.getData(DependentSpacingRule.Anchor.MIN_LINE_FEEDS)) : myMinLineFeeds;
  }

  /** This spacing with its dependent range moved right by the offset (a block's spacing placed at other offsets). */
  public Spacing shiftRight(int offset) {
    return myDependency == null ? this : createDependentLFSpacing(myMinSpaces, myMaxSpaces, myDependency.shiftRight(offset),
                                                                  myKeepLineBreaks, myKeepBlankLines, myRule);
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
