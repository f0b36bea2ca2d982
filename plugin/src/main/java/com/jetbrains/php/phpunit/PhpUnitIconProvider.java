/*
 * Gives icons to PHPUnit test files and PHPUnit XML configuration files and returns null for any
 * other element, leaving the icon to others. A PHP file whose name without extension passes the
 * test-name check is searched for classes that extend the root test class. The first non-abstract
 * one picks the final or the plain test-class icon; if all found classes are abstract, the
 * abstract icon is used. An XML file is first checked by name, and only then by its content.
 */
package com.jetbrains.php.phpunit;

import com.intellij.ide.IconProvider;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PhpUnitIconProvider extends IconProvider {
  @Override
  public Icon getIcon(@NotNull final PsiElement element, @Iconable.IconFlags final int flags) {
    if (element instanceof PhpFile) {
      final VirtualFile file = ((PhpFile)element).getVirtualFile();
      if (file != null && PhpUnitUtil.isPhpUnitTestFileName(file.getNameWithoutExtension())) {
        // Every class in the file that extends the root test class is a candidate, abstract ones
        // included.
        Collection<PhpClass> testClassesCandidates = PhpPsiUtil.findClasses((PhpFile)element, PhpUnitUtil::extendsRootTestClass);

        // The first non-abstract candidate decides the icon; a final class gets its own icon.
        PhpClass testClass = ContainerUtil.find(testClassesCandidates, phpClass -> !phpClass.isAbstract());
        if (testClass != null) {
          return testClass.isFinal() ? PhpIcons.FINAL_TEST_CLASS : PhpIcons.PHP_TEST_CLASS;
        }

        if (!testClassesCandidates.isEmpty()) {
          return PhpIcons.ABSTRACT_TEST_CLASS; // all test class candidates are abstract
        }
      }
    }
    else if (element instanceof XmlFile xmlFile) {
      final VirtualFile virtualFile = xmlFile.getVirtualFile();
      // The name test runs first, so the content check is done only for files whose names look
      // like PHPUnit configurations.
      if (virtualFile != null && isPhpUnitConfigurationFileName(virtualFile.getName()) && PhpUnitUtil.isPhpUnitConfigurationFile(xmlFile)) {
        return PhpIcons.PHPUNIT_CONFIGURATION_FILE;
      }
    }
    return null;
  }

  /**
   * "PHPUnit.xml" matches the first test ignoring case, and "my-phpunit.xml" matches the last;
   * "PHPUnit-ci.xml" fails because contains is case-sensitive.
   */
  private static boolean isPhpUnitConfigurationFileName(@NotNull String fileName) {
    return fileName.equalsIgnoreCase("phpunit.xml") ||
           fileName.equalsIgnoreCase("phpunit.xml.dist") ||
           fileName.contains("phpunit") && fileName.contains("xml");
  }
}
