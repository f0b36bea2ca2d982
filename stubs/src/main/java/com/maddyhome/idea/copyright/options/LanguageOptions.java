// Stand-in for the copyright plugin's LanguageOptions: how a language's files get their copyright comment.
package com.maddyhome.idea.copyright.options;

public class LanguageOptions {
  private int myLenBefore;
  private int myLenAfter;

  public int getLenBefore() {
    return myLenBefore;
  }

  /** Blank lines before the comment. */
  public void setLenBefore(int lenBefore) {
    myLenBefore = lenBefore;
  }

  public int getLenAfter() {
    return myLenAfter;
  }

  public void setLenAfter(int lenAfter) {
    myLenAfter = lenAfter;
  }
}
