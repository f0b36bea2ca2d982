package com.jetbrains.php.lang.inspections.codeSmell;

import com.jetbrains.php.lang.psi.elements.PhpReference;

/**
 * Told of a reference whose name matches the element it resolves to only when case is ignored;
 * resolvedElementName is the name as declared.
 */
public interface PhpCaseInsensitiveProcessor {
  void process(PhpReference reference, String resolvedElementName);
}
