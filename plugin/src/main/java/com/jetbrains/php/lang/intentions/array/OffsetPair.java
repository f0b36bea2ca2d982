/*
 * Pairs a text offset with the offsets of one array conversion, so conversions can be sorted by
 * offsetInText and exposed as a segment spanning the opening range.
 */
package com.jetbrains.php.lang.intentions.array;

import com.intellij.openapi.util.Segment;

import org.jetbrains.annotations.NotNull;

/**
 * Using for combine all startOffsets with constant offset number.
 */
public class OffsetPair implements Comparable<OffsetPair>, Segment {
  public final int offsetInText;

  public final OffsetTriple myOffsetTriple;

  public OffsetPair(int offset, OffsetTriple offsetTriple) {
    this.offsetInText = offset;
    myOffsetTriple = offsetTriple;
  }

  /**
   * Uses comparisons rather than subtraction, so extreme offset values cannot overflow the result.
   */
  @Override
  public int compareTo(@NotNull OffsetPair o) {
    return offsetInText < o.offsetInText ? -1 : offsetInText == o.offsetInText ? 0 : 1;
  }

  @Override
  public int getStartOffset() {
    return myOffsetTriple.leftStartOffset;
  }

  @Override
  public int getEndOffset() {
    return myOffsetTriple.rightStartOffset;
  }
}
