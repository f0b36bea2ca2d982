package com.jetbrains.php.lang.intentions.array;

/**
 * The three offsets of one array creation that an array syntax conversion rewrites: the opening
 * span from leftStartOffset to rightStartOffset and the one closing character at endOffset.
 */
public class OffsetTriple {
  public final int leftStartOffset;
  public final int rightStartOffset;
  public final int endOffset;

  public OffsetTriple(int leftStartOffset, int rightStartOffset, int endOffset) {
    this.leftStartOffset = leftStartOffset;
    this.rightStartOffset = rightStartOffset;
    this.endOffset = endOffset;
  }

  /**
   * How far the text shrinks when the intention rewrites this array: the opening span becomes its
   * opening string and the closing character its closing string.
   */
  public int getCalculatedOffset(PhpConvertArraySyntaxBase intention) {
    return rightStartOffset - leftStartOffset - intention.openStringToInsert().length()
           + 1 - intention.closeStringToInsert().length();
  }
}
