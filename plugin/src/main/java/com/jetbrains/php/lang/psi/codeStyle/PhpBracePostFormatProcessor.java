/*
 * Post-format hook that, for PHP files, hands the element or range to a new PhpBraceEnforcer built
 * from the settings and returns its result; files of any other type pass through untouched.
 */
package com.jetbrains.php.lang.psi.codeStyle;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessor;
import com.jetbrains.php.lang.PhpFileType;

import org.jetbrains.annotations.NotNull;

public class PhpBracePostFormatProcessor implements PostFormatProcessor {

    public PsiElement processElement(@NotNull PsiElement source, @NotNull CodeStyleSettings settings) {
        if (source.getContainingFile().getFileType() == PhpFileType.INSTANCE) {
          return new PhpBraceEnforcer(settings).process(source);
        }
        return source;
    }

    public TextRange processText(@NotNull PsiFile source, @NotNull TextRange rangeToReformat, @NotNull CodeStyleSettings settings) {
        // For a PHP file the returned range can differ from the input once inserted braces change
        // text lengths; otherwise the input range comes back as is.
        if (source.getFileType() == PhpFileType.INSTANCE) {
          return new PhpBraceEnforcer(settings).processText(source, rangeToReformat);
        }
        return rangeToReformat;
    }
}
