/*
 * Base class for factories that create and edit configurations of one test framework type.
 * Subclasses supply the name, the base settings form, interactive creation and creation for an
 * interpreter. createForm wraps the subclass form with the optional decorator.
 * fillSettingsByDefaultValue copies a local configuration's settings into a new one, passing each
 * path through a converter. compareTo orders factories by framework type, then puts
 * single-instance factories first, then sorts by name.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.NullableFunction;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBaseConfigurableForm;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTestFrameworkConfigurationFactory<S extends PhpTestFrameworkConfiguration> extends Object
  implements Comparable<PhpTestFrameworkConfigurationFactory> {

  final protected @NotNull PhpTestFrameworkType myTestFrameworkType;
  final protected @Nullable PhpTestFrameworkFormDecorator myDecorator;

  public PhpTestFrameworkConfigurationFactory(@NotNull PhpTestFrameworkType testFrameworkType,
                                              @Nullable PhpTestFrameworkFormDecorator decorator) {
    myTestFrameworkType = testFrameworkType;
    myDecorator = decorator;
  }

  /**
   * Subclasses override this to return true; compareTo then places such a factory before the
   * others of the same type.
   */
  public boolean isSingleInstance() {
    return false;
  }

  public abstract @NotNull String getPresentableName();

  public @NotNull PhpTestFrameworkType getTestFrameworkType() {
    return myTestFrameworkType;
  }

  /** The framework type's icon, shown beside the factory's name when choosing what to add. */
  public @NotNull Icon getIcon() {
    return myTestFrameworkType.getIcon();
  }

  public boolean accepts(@NotNull PhpTestFrameworkConfiguration config) {
    // Matches by reference equality of the framework type; subclasses may narrow this further.
    return getTestFrameworkType() == config.getFrameworkType();
  }

  public @Nullable UnnamedConfigurable createForm(@NotNull Project project, @NotNull PhpTestFrameworkConfiguration config) {
    UnnamedConfigurable form = createBaseForm(project, config);
    // Only forms built on the base configurable form are decorated; any other form, or a null one,
    // is returned unchanged.
    if (form instanceof PhpTestFrameworkBaseConfigurableForm && myDecorator != null) {
      return myDecorator.decorate(project, (PhpTestFrameworkBaseConfigurableForm)form);
    }
    return form;
  }

  public abstract @Nullable UnnamedConfigurable createBaseForm(@NotNull Project project, @NotNull PhpTestFrameworkConfiguration config);

  public abstract S createNewInstance(@NotNull Project project,
                                      @NotNull List<PhpTestFrameworkConfiguration> existingConfigurations);

  public abstract S createByInterpreter(@Nullable PhpInterpreter interpreter);

  protected void fillSettingsByDefaultValue(@NotNull PhpTestFrameworkConfiguration local,
                                            @NotNull S settings,
                                            @NotNull NullableFunction<String, String> pathConverter) {
    // The converter may return null. A null or empty result leaves the target's existing path
    // untouched, while the use-configuration-file flag is always copied.
    String remotePath = pathConverter.fun(local.getExecutablePath());
    if (StringUtil.isNotEmpty(remotePath)) {
      settings.setExecutablePath(remotePath);
    }
    String remoteConfigurationFile = pathConverter.fun(local.getConfigurationFilePath());
    if (StringUtil.isNotEmpty(remoteConfigurationFile)) {
      settings.setConfigurationFilePath(remoteConfigurationFile);
    }
    settings.setUseConfigurationFile(local.isUseConfigurationFile());
  }

  @Override
  public int compareTo(@NotNull PhpTestFrameworkConfigurationFactory factory) {
    // For two factories of the same type, where A is single-instance and B is not, A.compareTo(B)
    // is -1 and B.compareTo(A) is +1. Only when both agree on this are names compared, ignoring
    // case.
    int types = myTestFrameworkType.compareTo(factory.getTestFrameworkType());
    if (types != 0) {
      return types;
    }

    boolean single1 = isSingleInstance();
    boolean single2 = factory.isSingleInstance();
    if (!single1 && single2) {
      return +1;
    }
    else if (single1 && !single2) {
      return -1;
    }

    return StringUtil.compare(getPresentableName(), factory.getPresentableName(), true);
  }
}
