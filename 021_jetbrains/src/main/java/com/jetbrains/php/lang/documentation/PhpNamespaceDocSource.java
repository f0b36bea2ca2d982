/*
 * Documentation source for a namespace, whose title is the declaration text in front of the
 * namespace body.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import org.jetbrains.annotations.NotNull;

public class PhpNamespaceDocSource extends PhpNamedElementDocSource {
  private PhpNamespace myNamespace;

  public PhpNamespaceDocSource(PhpNamespace element) {
    super(element);
    myNamespace = element;
  }

  /**
   * Concatenates the text of the children up to the first GroupStatement and trims the result. For
   * example, "namespace Foo\Bar { ... }" gives "namespace Foo\Bar".
   */
  @NotNull
  public String getTitle() {
    StringBuilder titleBuf = new StringBuilder();

    for(PsiElement childElement = myNamespace.getFirstChild();
        childElement != null && !(childElement instanceof GroupStatement);
        childElement = childElement.getNextSibling()) {
      titleBuf.append(childElement.getText());
    }
    final String s = titleBuf.toString().trim();
    if (s != null) {
      return s;
    }
    throw new IllegalStateException("Should not be here");
  }
}
