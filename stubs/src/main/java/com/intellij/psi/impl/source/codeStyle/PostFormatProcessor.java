// Stand-in for the IDE platform's PostFormatProcessor: a pass that runs over a file after the formatter.
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;

public interface PostFormatProcessor {
  com.intellij.openapi.extensions.ExtensionPointName<PostFormatProcessor> EP_NAME =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.postFormatProcessor");

  PsiElement processElement(PsiElement source, CodeStyleSettings settings);

  TextRange processText(PsiFile source, TextRange rangeToReformat, CodeStyleSettings settings);
}
