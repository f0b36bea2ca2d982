package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * An element that PHP 8 attributes (#[...]) can be attached to.
 */
public interface PhpAttributesOwner extends PhpPsiElement {
  @NotNull Collection<@NotNull PhpAttribute> getAttributes();

  /**
   * The attributes of the given fully qualified class name.
   */
  default @NotNull Collection<@NotNull PhpAttribute> getAttributes(@NotNull String fqn) {
    return getAttributes().stream().filter(attribute -> fqn.equals(attribute.getFQN())).collect(java.util.stream.Collectors.toList());
  }
}
