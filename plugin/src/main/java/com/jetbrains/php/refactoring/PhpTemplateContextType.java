/*
 * Registers a live-template context named PHP that applies wherever the code at the offset belongs
 * to PHP or a language derived from it, and highlights template text as PHP.
 */
package com.jetbrains.php.refactoring;

import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.highlighter.PhpFileSyntaxHighlighter;

import org.jetbrains.annotations.NotNull;

public class PhpTemplateContextType extends TemplateContextType {

  private static final String PHP = "PHP";

  protected PhpTemplateContextType() {
    super(PHP, PHP);
  }

  @Override
  public boolean isInContext(@NotNull PsiFile file, int offset) {
    // No element at the offset means the offset is not in context; the language of the parent is
    // checked rather than that of the leaf.
    final PsiElement at = file.findElementAt(offset);
    final Language language = at != null? at.getParent().getLanguage() : null;
    return language != null && language.isKindOf(PhpLanguage.INSTANCE);
  }

  @Override
  public SyntaxHighlighter createHighlighter() {
    return new PhpFileSyntaxHighlighter();
  }
}
