// Stand-in for the spell checker's Splitter: how a token's text is cut into words.
package com.intellij.spellchecker.inspections;

public interface Splitter {
}
