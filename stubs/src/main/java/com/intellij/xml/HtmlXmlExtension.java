// Stand-in for the IDE platform's HtmlXmlExtension: the rules of HTML files (no namespaces; self-closing tags allowed).
package com.intellij.xml;

import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

public class HtmlXmlExtension extends DefaultXmlExtension {
  @Override
  public boolean isSelfClosingTagAllowed(@NotNull XmlTag tag) {
    return true;
  }
}
