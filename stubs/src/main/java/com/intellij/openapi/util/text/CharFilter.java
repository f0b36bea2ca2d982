// Stand-in for the IDE platform's text CharFilter: picks characters.
package com.intellij.openapi.util.text;

@FunctionalInterface
public interface CharFilter {
  CharFilter WHITESPACE_FILTER = Character::isWhitespace;
  CharFilter NOT_WHITESPACE_FILTER = ch -> !Character.isWhitespace(ch);

  boolean accept(char ch);
}
