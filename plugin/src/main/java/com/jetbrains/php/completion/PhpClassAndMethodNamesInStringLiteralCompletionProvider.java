package com.jetbrains.php.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;

/**
 * Lookup elements for names of classes and their members written inside string literals.
 */
public final class PhpClassAndMethodNamesInStringLiteralCompletionProvider {
  private PhpClassAndMethodNamesInStringLiteralCompletionProvider() {
  }

  /** A lookup element for the element's name with no insert handler, so only the name is inserted. */
  public static @NotNull PhpLookupElement createLookupElementWithoutHandler(@NotNull PhpNamedElement element) {
    PhpLookupElement lookupElement = new PhpLookupElement(element);
    lookupElement.handler = null;
    return lookupElement;
  }
}
