/*
 * Supplies default XML namespaces for PHP-typed files, so that their markup gets an HTML
 * namespace.
 */
package com.jetbrains.php;

import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlFileNSInfoProvider;
import com.jetbrains.php.lang.PhpFileType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSupport implements XmlFileNSInfoProvider {
  @Nullable
  public String[][] getDefaultNamespaces(@NotNull XmlFile xmlFile) {
    if (xmlFile == null) {
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/PhpSupport.getDefaultNamespaces must not be null");
    }
    if (xmlFile.getFileType() == PhpFileType.INSTANCE) {
      // One mapping: the empty prefix to the HTML namespace URI. Any other file type yields null.
      return new String[][]{{"", "http://www.w3.org/1999/html"}};
    }
    return null;
  }
}
