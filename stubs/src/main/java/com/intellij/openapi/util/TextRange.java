// Stand-in for the IDE platform's TextRange: a half-open range of text offsets.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextRange implements Segment {
  public static final TextRange EMPTY_RANGE = new TextRange(0, 0);
  private final int myStart;
  private final int myEnd;

  public TextRange(int start, int end) {
    if (start > end || start < 0) throw new IllegalArgumentException("Invalid range [" + start + "," + end + ")");
    myStart = start;
    myEnd = end;
  }

  public static @NotNull TextRange create(int start, int end) {
    return new TextRange(start, end);
  }

  public static @NotNull TextRange create(@NotNull Segment segment) {
    return new TextRange(segment.getStartOffset(), segment.getEndOffset());
  }

  public static @NotNull TextRange from(int offset, int length) {
    return new TextRange(offset, offset + length);
  }

  public static @NotNull TextRange allOf(@NotNull String s) {
    return new TextRange(0, s.length());
  }

  @Override
  public int getStartOffset() {
    return myStart;
  }

  @Override
  public int getEndOffset() {
    return myEnd;
  }

  public int getLength() {
    return myEnd - myStart;
  }

  public boolean isEmpty() {
    return myStart >= myEnd;
  }

  public @NotNull String substring(@NotNull String s) {
    return s.substring(myStart, myEnd);
  }

  public @NotNull CharSequence subSequence(@NotNull CharSequence s) {
    return s.subSequence(myStart, myEnd);
  }

  public @NotNull TextRange shiftRight(int delta) {
    return delta == 0 ? this : new TextRange(myStart + delta, myEnd + delta);
  }

  public @NotNull TextRange shiftLeft(int delta) {
    return shiftRight(-delta);
  }

  public @NotNull TextRange grown(int lengthDelta) {
    return new TextRange(myStart, myEnd + lengthDelta);
  }

  public @NotNull TextRange cutOut(@NotNull TextRange subRange) {
    return new TextRange(Math.min(myEnd, myStart + subRange.getStartOffset()), Math.min(myEnd, myStart + subRange.getEndOffset()));
  }

  public @NotNull String replace(@NotNull String original, @NotNull String replacement) {
    return original.substring(0, myStart) + replacement + original.substring(myEnd);
  }

  public boolean contains(@NotNull TextRange range) {
    return myStart <= range.myStart && range.myEnd <= myEnd;
  }

  public boolean contains(int offset) {
    return myStart <= offset && offset < myEnd;
  }

  public boolean containsOffset(int offset) {
    return myStart <= offset && offset <= myEnd;
  }

  public boolean intersects(@NotNull TextRange range) {
    return Math.max(myStart, range.myStart) <= Math.min(myEnd, range.myEnd);
  }

  public boolean intersectsStrict(@NotNull TextRange range) {
    return Math.max(myStart, range.myStart) < Math.min(myEnd, range.myEnd);
  }

  public @Nullable TextRange intersection(@NotNull TextRange range) {
    int start = Math.max(myStart, range.myStart);
    int end = Math.min(myEnd, range.myEnd);
    return start <= end ? new TextRange(start, end) : null;
  }

  public @NotNull TextRange union(@NotNull TextRange range) {
    return new TextRange(Math.min(myStart, range.myStart), Math.max(myEnd, range.myEnd));
  }

  public boolean equalsToRange(int start, int end) {
    return myStart == start && myEnd == end;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TextRange && ((TextRange)o).myStart == myStart && ((TextRange)o).myEnd == myEnd;
  }

  @Override
  public int hashCode() {
    return myStart + myEnd;
  }

  @Override
  public String toString() {
    return "(" + myStart + "," + myEnd + ")";
  }

  public boolean containsRange(int startOffset, int endOffset) {
    return getStartOffset() <= startOffset && endOffset <= getEndOffset();
  }
}
