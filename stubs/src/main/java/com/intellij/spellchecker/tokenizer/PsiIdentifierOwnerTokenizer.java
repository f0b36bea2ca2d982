// Stand-in for the spell checker's PsiIdentifierOwnerTokenizer: checks the name of a named element.
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.spellchecker.inspections.IdentifierSplitter;

/**
 * Unlike the platform's tokenizer, which reports the owner with an offset and rename enabled, this
 * one passes the bare identifier without rename.
 */
public class PsiIdentifierOwnerTokenizer extends Tokenizer<PsiNameIdentifierOwner> {
  public static final PsiIdentifierOwnerTokenizer INSTANCE = new PsiIdentifierOwnerTokenizer();

  @Override
  public void tokenize(PsiNameIdentifierOwner element, TokenConsumer consumer) {
    PsiElement identifier = element.getNameIdentifier();
    if (identifier != null) {
      consumer.consumeToken(identifier, IdentifierSplitter.getInstance());
    }
  }
}
