package com.jetbrains.php.blade.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.Nullable;

/**
 * A directive such as @if(...), @endif or a custom one; how it pairs with others comes from its
 * directive type.
 */
public interface BladePsiDirective extends PsiElement {
  /** The token type of the directive keyword. */
  IElementType getDirectiveElementType();

  @Nullable
  BladePsiDirectiveParameter getParameter();

  /** The directive keyword as written, with its "@". */
  String getName();

  boolean isToBeClosed();

  boolean isContinued();

  boolean continues(BladePsiDirective previousDirective);

  boolean isContinuing();

  boolean isClosing();

  boolean closes(BladePsiDirective previousDirective);

  /** Whether the directive introduces variables for its body (for, foreach, forelse). */
  boolean isVariableProvider();
}
