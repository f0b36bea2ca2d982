// Stand-in for the spell checker's TokenConsumer: receives the pieces of text a tokenizer finds.
package com.intellij.spellchecker.tokenizer;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.spellchecker.inspections.Splitter;

public abstract class TokenConsumer {
  public void consumeToken(PsiElement element, Splitter splitter) {
    String text = element.getText();
    consumeToken(element, text, false, 0, TextRange.allOf(text), splitter);
  }

  public abstract void consumeToken(PsiElement element, String text, boolean useRename, int offset, TextRange rangeToCheck,
                                    Splitter splitter);
}
