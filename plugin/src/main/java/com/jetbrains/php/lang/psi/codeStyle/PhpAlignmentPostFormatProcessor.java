/*
 * Post-format hook that acts only on PHP files: for an element or a text range it builds a new
 * PhpAligner from the given settings and returns that aligner's result. Any other file type passes
 * through, returning the element or range it was given.
 */
package com.jetbrains.php.lang.psi.codeStyle;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessor;
import com.jetbrains.php.lang.PhpFileType;

import org.jetbrains.annotations.NotNull;

public class PhpAlignmentPostFormatProcessor implements PostFormatProcessor {

    public PsiElement processElement(@NotNull PsiElement source, @NotNull CodeStyleSettings settings) {
        // The file type is compared by identity with the PHP singleton, so only files of exactly
        // that type are processed.
        if (source.getContainingFile().getFileType() == PhpFileType.INSTANCE) {
          return new PhpAligner(settings).process(source);
        }
        return source;
    }

    /**
     * The caller takes the returned range as the reformatted span; for non-PHP files it is the
     * incoming range itself.
     */
    public TextRange processText(@NotNull PsiFile source, @NotNull TextRange rangeToReformat, @NotNull CodeStyleSettings settings) {
        if (source.getFileType() == PhpFileType.INSTANCE) {
          return new PhpAligner(settings).processText(source, rangeToReformat);
        }
        return rangeToReformat;
    }
}
