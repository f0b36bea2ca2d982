// Stand-in for the IDE platform's DefaultXmlExtension: the rules of plain XML files.
package com.intellij.xml;

import com.intellij.psi.PsiFile;

public class DefaultXmlExtension extends XmlExtension {
  @Override
  public boolean isAvailable(PsiFile file) {
    return true;
  }
}
