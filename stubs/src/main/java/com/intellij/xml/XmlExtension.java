// Stand-in for the IDE platform's XmlExtension: language-specific rules for XML-like files.
package com.intellij.xml;

import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defaults: no namespaces read from documents, no self-closing tags.
 */
public abstract class XmlExtension {
  public abstract boolean isAvailable(PsiFile file);

  public String @Nullable [][] getNamespacesFromDocument(XmlDocument parent, boolean declarationsExist) {
    return null;
  }

  public boolean isSelfClosingTagAllowed(@NotNull XmlTag tag) {
    return false;
  }
}
