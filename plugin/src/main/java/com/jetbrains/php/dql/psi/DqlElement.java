package com.jetbrains.php.dql.psi;

import com.intellij.psi.PsiElement;

/**
 * Every node of a DQL tree; DqlVisitor hands each one to visitElement(DqlElement).
 */
public interface DqlElement extends PsiElement {
}
