/*
 * Supplies PHPUnit file icons. A PHP file that PhpUnitUtil recognises as a test gets the test-file
 * icon, and an XML file whose name and content both pass its configuration checks gets the
 * configuration icon. Every other element gets null, which leaves the icon to other providers.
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
  @Override
  public Icon getIcon(@NotNull final PsiElement element, @Iconable.IconFlags int flags) {
    if (element instanceof PhpFile) {
      if (PhpUnitUtil.isPhpUnitTestFile((PhpFile) element)) {
        return PhpIcons.PHP_TEST_FILE;
      }
    } else if (element instanceof XmlFile) {
      final XmlFile xmlFile = (XmlFile) element;
      final VirtualFile virtualFile = xmlFile.getVirtualFile();
      // The name check runs first, so the content check only runs for matching file names; an XML
      // file without a virtual file gets no icon.
      if (virtualFile == null
          || !PhpUnitUtil.isPhpUnitConfigurationFileName(virtualFile.getName())
          || !PhpUnitUtil.isPhpUnitConfigurationFile(xmlFile)) {
        return null;
      }
      return PhpIcons.PHPUNIT_CONFIGURATION_FILE;
    }
    return null;
  }
}
