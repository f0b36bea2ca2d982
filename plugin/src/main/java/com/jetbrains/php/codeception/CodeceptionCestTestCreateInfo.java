/*
 * Describes the Codeception functional (Cest) option for creating a test from a PHP class, shared
 * through the stateless INSTANCE. The creation flow reads its name, file template and icon from
 * here. The default test class name is the target name plus the "Cest" suffix, and no test
 * namespaces are suggested. Method bodies are rendered from the named method template. Classes
 * whose name already carries the suffix are not offered a test.
 */
package com.jetbrains.php.codeception;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;

import icons.CodeceptionIcons;

import java.util.Collection;
import java.util.Collections;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CodeceptionCestTestCreateInfo implements PhpTestCreateInfo {

  public static final String TEST_SUFFIX = "Cest";
  public static final CodeceptionCestTestCreateInfo INSTANCE = new CodeceptionCestTestCreateInfo();

  public static final String CODECEPTION_CEST_METHOD_TEMPLATE_NAME = "Codeception Functional Test Method";

  @NotNull
  @Override
  public String getName() {
    return "Codeception Functional";
  }

  @NotNull
  @Override
  public String getTemplateName() {
    return "Codeception Functional Test";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return CodeceptionIcons.Codeception;
  }

  @NotNull
  @Override
  public String getDefaultTestName(@NotNull String targetClassName) {
    // For example, target "UserService" gives "UserServiceCest".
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
    String template = PhpCodeUtil.getCodeTemplate(CODECEPTION_CEST_METHOD_TEMPLATE_NAME, getDefaultProperties(methodName, classFqn), project);

    return template;
  }

  @Override
  public boolean canCreateTestFor(@NotNull PhpClass clazz) {
    // A class such as "LoginCest" is rejected, so a Cest class is not offered a Cest of its own.
    return !StringUtil.endsWith(clazz.getName(), TEST_SUFFIX);
  }
}
