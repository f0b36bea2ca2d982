// Stand-in for the IDE platform's WordsScanner: splits a file's text into the words the word index keeps.
package com.intellij.lang.cacheBuilder;

import com.intellij.util.Processor;

public interface WordsScanner {
  void processWords(CharSequence fileText, Processor<WordOccurrence> processor);
}
