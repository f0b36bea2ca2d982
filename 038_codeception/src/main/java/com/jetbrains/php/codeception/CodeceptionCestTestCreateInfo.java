/*
 * Describes how a Codeception functional (Cest) test is generated for a PHP class. The default
 * test name is the class name plus a suffix, no extra namespaces are suggested, and each test
 * method body is rendered from a named code template. The Cest new-test action uses the single
 * shared INSTANCE.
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
    // For the target class "User", the default test name is "UserCest".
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
    // Renders the template named by CODECEPTION_CEST_METHOD_TEMPLATE_NAME in the given project,
    // filled with properties that the inherited getDefaultProperties builds from the method name
    // and class FQN.
    return PhpCodeUtil.getCodeTemplate(CODECEPTION_CEST_METHOD_TEMPLATE_NAME, getDefaultProperties(methodName, classFqn), project);
  }
}
