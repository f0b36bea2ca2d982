package com.jetbrains.php.lang.psi.resolve.types;

import com.jetbrains.php.lang.psi.elements.PhpTypedElement;

/**
 * A typed element whose type comes from the flow of the code around it (variables and the like),
 * so that type inference follows the control flow to find it.
 */
public interface PhpDynamicTypedElement extends PhpTypedElement {
  /** The type worked out from the code flow, with the depth of the type requests already on the stack. */
  PhpType getInferredType(int stackDepth);

  /** The type the code declares for the element, with the depth of the type requests already on the stack. */
  PhpType getDeclaredType(int stackDepth);
}
