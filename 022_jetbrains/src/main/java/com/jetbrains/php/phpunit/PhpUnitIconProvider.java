/*
 * Picks IDE icons for files: a PHP file that PHPUnit utilities recognise as a test gets the
 * test-file icon, and an XML file passing both PHPUnit configuration checks gets the configuration
 * icon. Any other element yields null, leaving the choice to other providers.
 */
package com.jetbrains.php.phpunit;

import com.intellij.ide.IconProvider;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.psi.PhpFile;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PhpUnitIconProvider extends IconProvider {
  public Icon getIcon(@NotNull PsiElement element, @Iconable.IconFlags int flags) {
    if (element instanceof PhpFile) {
      if (PhpUnitUtil.isPhpUnitTestFile((PhpFile)element)) {
        return PhpIcons.PHP_TEST_FILE;
      }
    } else if (element instanceof XmlFile) {
      XmlFile xmlFile = (XmlFile)element;
      VirtualFile virtualFile = xmlFile.getVirtualFile();
      // The file-name check runs before the content check on the XML, so only matching names are
      // inspected; an XmlFile without a virtual file gets no icon.
      if (virtualFile != null && PhpUnitUtil.isPhpUnitConfigurationFileName(virtualFile.getName()) &&
          PhpUnitUtil.isPhpUnitConfigurationFile(xmlFile)
          ) {
        return PhpIcons.PHPUNIT_CONFIGURATION_FILE;
      }
    }
    return null;
  }
}
