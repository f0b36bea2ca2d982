/*
 * Base for PHPUnit test creation infos: the test class name is the target name plus "Test", tests
 * stay in the target's namespace, the PHPUnit icon is used, and test method text comes from the
 * "PHPUnit Test Method" code template. Subclasses supply the display name and class template.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.PhpCodeUtil;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpUnitAbstractTestCreateInfo implements PhpTestCreateInfo {
  public static final String PHPUNIT_TEST_METHOD_TEMPLATE_NAME = "PHPUnit Test Method";

  @Override
  @NotNull
  public String getDefaultTestName(@NotNull String targetClassName) {
    // For example, target class Foo gives FooTest.
    return targetClassName + "Test";
  }

  @Override
  @NotNull
  public Collection<String> getTestNamespaces(@NotNull Project project, @NotNull String namespace) {
    // A single-element list holding the target namespace unchanged.
    return ContainerUtil.newSmartList(namespace);
  }

  @Override
  @Nullable
  public Icon getIcon() {
    return PhpIcons.PHPUNIT;
  }

  @Override
  @NotNull
  public String getTestMethodText(@NotNull Project project, @NotNull String classFqn, @NotNull String methodName) {
    // The method name and class FQN are passed to the template as its default properties.
    return PhpCodeUtil.getCodeTemplate(PHPUNIT_TEST_METHOD_TEMPLATE_NAME, getDefaultProperties(methodName, classFqn), project);
  }
}
