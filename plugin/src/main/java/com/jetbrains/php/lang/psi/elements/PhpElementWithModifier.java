package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;

/**
 * An element with access, abstractness and static modifiers.
 */
public interface PhpElementWithModifier extends PhpPsiElement {
  @NotNull PhpModifier getModifier();
}
