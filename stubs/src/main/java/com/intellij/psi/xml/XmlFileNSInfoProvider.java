// Stand-in for the IDE platform's XmlFileNSInfoProvider: the default namespaces of XML files.
package com.intellij.psi.xml;

import org.jetbrains.annotations.NotNull;

public interface XmlFileNSInfoProvider {
  String[][] getDefaultNamespaces(@NotNull XmlFile file);

  /** Whether the namespaces given here win over the doctype's; they don't by default. */
  default boolean overrideNamespaceFromDocType(@NotNull XmlFile file) {
    return false;
  }
}
