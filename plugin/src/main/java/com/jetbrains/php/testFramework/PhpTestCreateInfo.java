/*
 * Describes one kind of test that can be created for a PHP class. It gives the display name, icon,
 * template name, default test name and candidate namespaces. Default methods build the text of a
 * test method stub and the properties passed to the template.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.templates.PhpFileTemplateUtil;

import java.util.Collection;
import java.util.Properties;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpTestCreateInfo {
  @NotNull String getName();

  @NotNull String getTemplateName();

  @Nullable Icon getIcon();

  @NotNull String getDefaultTestName(@NotNull String classFqn);

  /** Whether a test of this kind can be made for the class; any class by default. */
  default boolean canCreateTestFor(@NotNull com.jetbrains.php.lang.psi.elements.PhpClass clazz) {
    return true;
  }

  @NotNull Collection<String> getTestNamespaces(@NotNull Project project, @NotNull String sourceNamespace);

  @NotNull default String getTestMethodText(@NotNull Project project, @NotNull String classFqn, @NotNull String methodName)
  {
    // The method name is capitalised after "test", so "save" gives "public function testSave(){}".
    return "public function test" + StringUtil.capitalize(methodName) + "(){}";
  }

  /**
   * NAME keeps the method name as given, and CAPITALIZED_NAME holds its capitalised form.
   * TESTED_NAME holds the short name that PhpLangUtil.toShortName derives from classFqn.
   */
  @NotNull default Properties getDefaultProperties(@NotNull String methodName, @NotNull String classFqn) {
    final Properties properties = new Properties();
    properties.setProperty("NAME", methodName);
    properties.setProperty("CAPITALIZED_NAME", StringUtil.capitalize(methodName));
    properties.setProperty(PhpFileTemplateUtil.ATTRIBUTE_TESTED_NAME, PhpLangUtil.toShortName(classFqn));

    return properties;
  }
}
