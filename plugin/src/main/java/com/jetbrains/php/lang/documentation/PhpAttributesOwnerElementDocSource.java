package com.jetbrains.php.lang.documentation;

import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;

/**
 * Documentation source for a named element that can carry PHP attributes (#[...]); the owner of
 * the attributes may be the element itself, as for a parameter.
 */
public class PhpAttributesOwnerElementDocSource extends PhpNamedElementDocSource {
  protected final @NotNull PhpAttributesOwner myAttributesOwner;

  public PhpAttributesOwnerElementDocSource(PhpNamedElement element,
                                            @NotNull PhpAttributesOwner attributesOwner,
                                            boolean isGenerationForRenderedDoc) {
    super(element, isGenerationForRenderedDoc);
    myAttributesOwner = attributesOwner;
  }
}
