// Stand-in for the IDE platform's WordOccurrence: one word of a file found by a words scanner, and where it stands.
package com.intellij.lang.cacheBuilder;

public class WordOccurrence {
  public enum Kind { CODE, COMMENTS, LITERALS, FOREIGN_LANGUAGE }

  private CharSequence myText;
  private int myStart;
  private int myEnd;
  private Kind myKind;

  public WordOccurrence(CharSequence text, int start, int end, Kind kind) {
    init(text, start, end, kind);
  }

  public void init(CharSequence text, int start, int end, Kind kind) {
    myText = text;
    myStart = start;
    myEnd = end;
    myKind = kind;
  }

  public Kind getKind() {
    return myKind;
  }

  public CharSequence getBaseText() {
    return myText;
  }

  public int getStart() {
    return myStart;
  }

  public int getEnd() {
    return myEnd;
  }
}
