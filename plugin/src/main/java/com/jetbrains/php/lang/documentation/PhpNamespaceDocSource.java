/*
 * Supplies a documentation title for a PHP namespace, built from the text of the namespace
 * element's leading children.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import org.jetbrains.annotations.NotNull;

public class PhpNamespaceDocSource extends PhpNamedElementDocSource {

  private final PhpNamespace myNamespace;

  public PhpNamespaceDocSource(PhpNamespace element, boolean isGenerationForRenderedDoc) {
    super(element, isGenerationForRenderedDoc);
    myNamespace = element;
  }

  @Override
  public @NotNull @NlsSafe String getTitle() {
    StringBuilder titleBuf = new StringBuilder();
    PsiElement childElement = myNamespace.getFirstChild();
    // Stops at the first GroupStatement child, so only the text before it is joined, and with no
    // such child every child is joined. trim then drops the whitespace around the joined text.
    while (childElement != null && !(childElement instanceof GroupStatement)) {
      titleBuf.append(childElement.getText());
      childElement = childElement.getNextSibling();
    }
    return titleBuf.toString().trim();
  }
}
