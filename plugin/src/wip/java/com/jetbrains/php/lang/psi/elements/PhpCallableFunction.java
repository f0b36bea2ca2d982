package com.jetbrains.php.lang.psi.elements;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * A first-class callable made from a function: f(...).
 */
public interface PhpCallableFunction extends PhpExpression, PhpReference {
  PsiElement resolve();

  /** The name of the callable, as in f(...); null when the callable is made from an expression. */
  @Nullable ASTNode getNameNode();

  @NotNull Collection<String> getSignatureParts();

  ResolveResult @NotNull [] multiResolve(boolean incompleteCode);
}
