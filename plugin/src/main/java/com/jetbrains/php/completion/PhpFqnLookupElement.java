/*
 * Lookup element that can be found by its short name or by its FQN with all backslashes removed.
 */
package com.jetbrains.php.completion;

import com.google.common.collect.ImmutableSet;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpFqnLookupElement extends PhpLookupElement {
  /**
   * Field initializers run after the superclass constructor, so myFQN is already set here.
   */
  private final String myBareFqn = myFQN.replaceAll("\\\\", "");

  public PhpFqnLookupElement(@NotNull PhpNamedElement namedElement) {
    super(namedElement);
  }

  @Override
  public Set<String> getAllLookupStrings() {
    return ImmutableSet.of(getLookupString(), myBareFqn);
  }
}
