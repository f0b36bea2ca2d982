/*
 * Pairs a text offset with an OffsetTriple so a batch of pending edits can be ordered by position.
 * compareTo orders by offsetInText ascending, which is the order makeReplaces in
 * PhpConvertArraySyntaxBase applies them in.
 */
package com.jetbrains.php.lang.intentions.array;

import org.jetbrains.annotations.NotNull;

public class OffsetPair implements Comparable<OffsetPair> {
  public final int offsetInText;
  public final OffsetTriple myOffsetTriple;

  public OffsetPair(int offsetInText, OffsetTriple offsetTriple) {
    this.offsetInText = offsetInText;
    myOffsetTriple = offsetTriple;
  }

  @Override
  public int compareTo(@NotNull OffsetPair o) {
    // A null argument throws IllegalArgumentException instead of being ordered.
    if (o == null) {
      throw new IllegalArgumentException(
        String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "o", "com/jetbrains/php/lang/intentions/array/OffsetPair",
                      "compareTo"));
    }
    return offsetInText < o.offsetInText ? -1 : (offsetInText == o.offsetInText? 0 : 1);
  }
}
