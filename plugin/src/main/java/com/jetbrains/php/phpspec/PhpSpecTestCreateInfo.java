/*
 * Describes how PhpSpec specs are generated: the framework name, file template name, icon, default
 * spec class name, candidate namespaces and method text. Namespaces are derived from the prefixes
 * stored in PhpSpecSettingsManager, so they follow the list last applied from the settings panel.
 */
package com.jetbrains.php.phpspec;

import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;

import icons.PhpspecIcons;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSpecTestCreateInfo implements PhpTestCreateInfo {
  public static final PhpSpecTestCreateInfo INSTANCE = new PhpSpecTestCreateInfo();
  public static final String PHPSPEC_TEST_METHOD_TEMPLATE_NAME = "PHPSpec Test Method";

  @Override
  public @NotNull String getName() {
    return "PHPSpec";
  }

  @Override
  public @NotNull String getTemplateName() {
    return "PHPSpec Specification";
  }

  @Override
  public @Nullable Icon getIcon() {
    return PhpspecIcons.Phpspec;
  }

  @Override
  public @NotNull String getDefaultTestName(@NotNull String targetClassName) {
    // For a target class Foo the default spec name is FooSpec.
    return targetClassName + "Spec";
  }

  @Override
  public @NotNull Collection<String> getTestNamespaces(@NotNull Project project, @NotNull String namespace) {
    // Produces one candidate namespace per configured prefix, each formed by joining the prefix
    // with the class namespace and converting the result to presentable form.
    return ContainerUtil.map(PhpSpecSettingsManager.getInstance(project).getPrefixes(),
                             prefix -> PhpLangUtil.toPresentableFQN(PhpLangUtil.concat(prefix, namespace)));
  }

  @Override
  public @NotNull String getTestMethodText(@NotNull final Project project, @NotNull String classFqn, @NotNull String methodName) {
    // Fills the named method template with properties built from the method name and class FQN.
    return PhpCodeUtil.getCodeTemplate(PHPSPEC_TEST_METHOD_TEMPLATE_NAME, getDefaultProperties(methodName, classFqn), project);
  }
}
