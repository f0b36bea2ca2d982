/*
 * Describes the Codeception unit test option for creating a test from a PHP class, shared through
 * the stateless INSTANCE. The creation flow reads its name, file template and icon from here. The
 * default test class name is the target name plus "Test", and no test namespaces are suggested.
 * Method bodies are rendered from the named unit method template. A test is offered only for
 * classes that neither end in "Test" nor extend the root test class.
 */
package com.jetbrains.php.codeception;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.PhpUnitUtil;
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
    // For example, target "Calculator" gives "CalculatorTest".
    return targetClassName + TEST_SUFFIX;
  }

  @NotNull
  @Override
  public Collection<String> getTestNamespaces(@NotNull Project project, @NotNull String namespace) {
    return Collections.emptyList();
  }

  @NotNull
  @Override
  public String getTestMethodText(@NotNull Project project, @NotNull String classFqn, @NotNull String methodName) {
    // The template is filled with the default properties built from the method name and class FQN.
    String template = PhpCodeUtil.getCodeTemplate(CODECEPTION_UNIT_METHOD_TEMPLATE_NAME, getDefaultProperties(methodName, classFqn), project);

    return template;
  }

  @Override
  public boolean canCreateTestFor(@NotNull PhpClass clazz) {
    // "CalculatorTest" is rejected by its name. A class that extends the root test class is
    // rejected even when its name lacks the suffix.
    return !StringUtil.endsWith(clazz.getName(), TEST_SUFFIX) && !PhpUnitUtil.extendsRootTestClass(clazz);
  }
}
