/*
 * A PSI visitor that by default walks every child element recursively, treats Smarty tags as
 * ordinary elements, and enters a file only when it is a SmartyFile.
 */
package com.jetbrains.smarty;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.jetbrains.smarty.lang.psi.SmartyTag;

public class SmartyRecursiveElementVisitor extends PsiElementVisitor {
    public void visitElement(PsiElement element) {
        element.acceptChildren(this);
    }

    public void visitSmartyTag(SmartyTag tag) {
        visitElement(tag);
    }

    public void visitFile(PsiFile file) {
        if (file instanceof SmartyFile) {
            file.acceptChildren(this);
        }
    }
}
