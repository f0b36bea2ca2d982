/*
 * Gives a test-file icon to PHP files whose name looks like a test and that contain a PHPUnit test
 * class or suite, and a configuration icon to XML files that PHPUnit recognises as configuration;
 * any other element gets null.
 */
package com.jetbrains.php.phpunit;

import com.intellij.ide.IconProvider;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.psi.PhpFile;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PhpUnitIconProvider extends IconProvider {

  @Override
  public Icon getIcon(@NotNull PsiElement element, @Iconable.IconFlags int flags) {
    if (element instanceof PhpFile) {
      PhpFile phpFile = (PhpFile) element;
      if (isPhpUnitTestFile(phpFile)) {
        return PhpIcons.PHP_TEST_FILE;
      }
    } else if (element instanceof XmlFile) {
      XmlFile xmlFile = (XmlFile) element;
      VirtualFile virtualFile = xmlFile.getVirtualFile();
      if (virtualFile != null) {
        // The cheap file-name check runs first, so the content check runs only on XML files with a
        // configuration-style name.
        if (!PhpUnitUtil.isPhpUnitConfigurationFileName(virtualFile.getName())) {
          return null;
        }

        if (PhpUnitUtil.isPhpUnitConfigurationFile(xmlFile)) {
          return PhpIcons.PHPUNIT_CONFIGURATION_FILE;
        }
      }
    }

    return null;
  }

  /**
   * A file counts as a test only if its name, without extension, passes the name filter and
   * PhpUnitUtil finds a test class in it, with suites allowed; files with no VirtualFile never
   * count.
   */
  private static boolean isPhpUnitTestFile(@NotNull PsiFile file) {
    if (file instanceof PhpFile) {
      PhpFile phpFile = (PhpFile) file;
      VirtualFile virtualFile = phpFile.getVirtualFile();
      if (virtualFile != null) {
        if (isPhpUnitTestFileName(virtualFile.getNameWithoutExtension())) {
          if (PhpUnitUtil.findTestClassAllowSuite(phpFile) != null) {
            return true;
          }
        }
      }
    }

    return false;
  }

  private static boolean isPhpUnitTestFileName(@NotNull String name) {
    // "AllTests" matches in any case, but "Test" is a case-sensitive substring match: "UserTest"
    // and "TestCase" match, while "usertest" does not.
    return name.equalsIgnoreCase("AllTests") || name.contains("Test");
  }
}
