/*
 * Annotates PHP PSI elements by having each element accept a new PhpAnnotatorVisitor that writes
 * into the given holder.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.daemon.impl.HighlightRangeExtension;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.psi.PhpFile;

import org.jetbrains.annotations.NotNull;

public class PhpAnnotator implements Annotator, HighlightRangeExtension {
    public void annotate(@NotNull PsiElement element, @NotNull AnnotationHolder holder) {

        // Delegate annotation of elements to PhpAnnotatorVisitor class
        element.accept(new PhpAnnotatorVisitor(holder));
    }

    @Override
    public boolean isForceHighlightParents(PsiFile file) {
        // Returns true only for PHP files, which asks the highlighter to run annotation on the
        // parent elements of changed ranges there as well.
        return file instanceof PhpFile;
    }
}
