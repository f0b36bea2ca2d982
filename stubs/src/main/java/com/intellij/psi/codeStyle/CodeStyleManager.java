// Stand-in for the IDE platform's CodeStyleManager: re-indents and reformats code (the formatter is absent here, so text stays as it is).
package com.intellij.psi.codeStyle;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public class CodeStyleManager {
  private static final CodeStyleManager INSTANCE = new CodeStyleManager();

  public static @NotNull CodeStyleManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  /** Returns the offset of the line's first non-blank character. */
  public int adjustLineIndent(@NotNull Document document, int offset) {
    CharSequence text = document.getCharsSequence();
    int i = offset;
    while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) i++;
    return i;
  }

  public int adjustLineIndent(@NotNull PsiFile file, int offset) {
    return offset;
  }

  public void reformatText(@NotNull PsiFile file, int startOffset, int endOffset) {
  }

  public PsiElement reformatRange(@NotNull PsiElement element, int startOffset, int endOffset, boolean canChangeWhiteSpacesOnly) {
    return element;
  }

  public void adjustLineIndent(@NotNull PsiFile file, TextRange range) {
  }

  public void reformatText(@NotNull PsiFile file, @NotNull Collection<? extends TextRange> ranges) {
  }

  public <T extends PsiElement> T reformat(@NotNull T element) {
    return element;
  }

  public <T extends PsiElement> T reformat(@NotNull T element, boolean canChangeWhiteSpacesOnly) {
    return element;
  }

  public void reformatNewlyAddedElement(@NotNull ASTNode block, @NotNull ASTNode addedElement) {
  }

  /** No formatter here, so no indent is known. */
  public String getLineIndent(@NotNull PsiFile file, int offset) {
    return null;
  }
}
