/*
 * Describes how a Codeception unit test is generated for a PHP class. The default test name is the
 * class name plus a "Test" suffix, no extra namespaces are suggested, and each method body is
 * rendered from a named code template. The unit new-test action uses the single shared INSTANCE.
 */
package com.jetbrains.php.codeception;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;

import icons.CodeceptionIcons;

import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CodeceptionUnitTestCreateInfo implements PhpTestCreateInfo {

  public static final CodeceptionUnitTestCreateInfo INSTANCE = new CodeceptionUnitTestCreateInfo();
  public static final String TEST_SUFFIX = "Test";
  public static final String CODECEPTION_UNIT_METHOD_TEMPLATE_NAME = "Codeception Unit Test Method";

  @NotNull
  @Override
  public String getName() {
    return "Codeception Unit";
  }

  @NotNull
  @Override
  public String getTemplateName() {
    return "Codeception Unit Test";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return CodeceptionIcons.Codeception;
  }

  @NotNull
  @Override
  public String getDefaultTestName(@NotNull String targetClassName) {
    // For the target class "User", the default test name is "UserTest".
    return targetClassName + TEST_SUFFIX;
  }

  @NotNull
  @Override
  public Collection<String> getTestNamespaces(@NotNull Project project, @NotNull String namespace) {
    // No namespace suggestions come from this type, whatever namespace is passed in.
    return Collections.emptyList();
  }

  @NotNull
  @Override
  public String getTestMethodText(@NotNull Project project, @NotNull String classFqn, @NotNull String methodName) {
    // Renders the unit-method template in the given project, filled with properties that the
    // inherited getDefaultProperties builds from the method name and class FQN.
    return PhpCodeUtil.getCodeTemplate(CODECEPTION_UNIT_METHOD_TEMPLATE_NAME, getDefaultProperties(methodName, classFqn), project);
  }
}
