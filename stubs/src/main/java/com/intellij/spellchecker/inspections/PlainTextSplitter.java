// Stand-in for the spell checker's PlainTextSplitter: cuts plain text into words.
package com.intellij.spellchecker.inspections;

public class PlainTextSplitter implements Splitter {
  private static final PlainTextSplitter INSTANCE = new PlainTextSplitter();

  public static PlainTextSplitter getInstance() {
    return INSTANCE;
  }
}
