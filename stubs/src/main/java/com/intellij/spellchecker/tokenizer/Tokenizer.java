// Stand-in for the spell checker's Tokenizer: hands the checkable text of an element to a consumer.
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiElement;

public abstract class Tokenizer<T extends PsiElement> {
  public abstract void tokenize(T element, TokenConsumer consumer);
}
