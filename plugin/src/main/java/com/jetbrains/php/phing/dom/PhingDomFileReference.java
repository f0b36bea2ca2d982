package com.jetbrains.php.phing.dom;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;

/**
 * One path segment of a file attribute of a Phing build file.
 */
public class PhingDomFileReference extends FileReference {
  public PhingDomFileReference(PhingDomFileReferenceSet set, TextRange range, int index, String text) {
    super(set, range, index, text);
  }
}
