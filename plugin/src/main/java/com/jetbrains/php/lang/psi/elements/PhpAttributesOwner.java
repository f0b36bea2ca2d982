package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * An element that PHP 8 attributes (#[...]) can be attached to.
 */
public interface PhpAttributesOwner extends PhpPsiElement {
  /**
   * Empty for elements that cannot carry attributes (those written in doc comments).
   */
  default @NotNull Collection<@NotNull PhpAttribute> getAttributes() {
    return java.util.List.of();
  }

  /**
   * The attributes of the given fully qualified class name.
   */
  default @NotNull Collection<@NotNull PhpAttribute> getAttributes(@NotNull String fqn) {
    return getAttributes().stream().filter(attribute -> fqn.equals(attribute.getFQN())).collect(java.util.stream.Collectors.toList());
  }
}
