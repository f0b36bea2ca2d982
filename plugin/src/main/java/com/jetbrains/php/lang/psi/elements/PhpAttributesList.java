package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * A group of attributes written in one #[...].
 */
public interface PhpAttributesList extends PhpPsiElement {
  @NotNull Collection<@NotNull PhpAttribute> getAttributes();
}
