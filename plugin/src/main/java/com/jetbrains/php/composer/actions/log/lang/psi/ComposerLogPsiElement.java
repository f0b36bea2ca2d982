package com.jetbrains.php.composer.actions.log.lang.psi;

import com.intellij.psi.PsiElement;

/** An element of a Composer log. */
public interface ComposerLogPsiElement extends PsiElement {
}
