// Stand-in for the spell checker's SpellcheckingStrategy: picks the tokenizer for each element of a language.
package com.intellij.spellchecker.tokenizer;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.spellchecker.inspections.PlainTextSplitter;

public class SpellcheckingStrategy {
  public static final Tokenizer<PsiElement> EMPTY_TOKENIZER = new Tokenizer<>() {
    @Override
    public void tokenize(PsiElement element, TokenConsumer consumer) {
    }
  };

  protected final Tokenizer<PsiComment> myCommentTokenizer = new Tokenizer<>() {
    @Override
    public void tokenize(PsiComment element, TokenConsumer consumer) {
      consumer.consumeToken(element, PlainTextSplitter.getInstance());
    }
  };

  /**
   * This stub always returns the empty tokenizer, unlike the platform's default, which gives
   * comments the comment tokenizer.
   */
  public Tokenizer getTokenizer(PsiElement element) {
    return EMPTY_TOKENIZER;
  }

  public TextRange getRenameIdentifierRange(PsiElement nameIdentifier) {
    return null;
  }
}
