/*
 * Gives PHPUnit test files and PHPUnit XML configuration files their own icons. It returns null
 * for every other element, so other icon providers decide those.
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
  public Icon getIcon(@NotNull final PsiElement element, @Iconable.IconFlags final int flags) {
    if (element instanceof PhpFile) {
      PhpFile phpFile = (PhpFile)element;
      if (PhpUnitUtil.isPhpUnitTestFile(phpFile)) {
        return PhpIcons.PHP_TEST_FILE;
      }
    }
    else if (element instanceof XmlFile) {
      XmlFile xmlFile = (XmlFile)element;
      final VirtualFile virtualFile = xmlFile.getVirtualFile();
      // The cheap file-name check runs before the content check, and files with no virtual file,
      // such as in-memory ones, are skipped.
      if (virtualFile != null && PhpUnitUtil.isPhpUnitConfigurationFileName(virtualFile.getName()) &&
          PhpUnitUtil.isPhpUnitConfigurationFile(xmlFile)) {
        return PhpIcons.PHPUNIT_CONFIGURATION_FILE;
      }
    }
    return null;
  }
}
