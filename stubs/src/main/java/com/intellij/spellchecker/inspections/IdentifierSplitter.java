// Stand-in for the spell checker's IdentifierSplitter: cuts camelCase/snake_case identifiers into words.
package com.intellij.spellchecker.inspections;

public class IdentifierSplitter implements Splitter {
  private static final IdentifierSplitter INSTANCE = new IdentifierSplitter();

  public static IdentifierSplitter getInstance() {
    return INSTANCE;
  }
}
