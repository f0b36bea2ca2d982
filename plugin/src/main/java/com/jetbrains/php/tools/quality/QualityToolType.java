package com.jetbrains.php.tools.quality;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One kind of quality tool (PHP_CodeSniffer, Mess Detector, PHP CS Fixer, Laravel Pint ...): ties together its
 * settings, its excluded files, its validation inspection and its settings page. Each kind is one extension.
 */
public abstract class QualityToolType<C extends QualityToolConfiguration> {
  public static final ExtensionPointName<QualityToolType<?>> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.tools.quality.type");

  public static @NotNull List<QualityToolType<?>> getQualityToolTypes() {
    return EP_NAME.getExtensionList();
  }

  public abstract @NotNull @Nls String getDisplayName();

  public abstract @NotNull QualityToolBlackList getQualityToolBlackList(@NotNull Project project);

  public abstract @NotNull QualityToolConfigurationManager<C> getConfigurationManager(@NotNull Project project);

  public abstract @NotNull QualityToolValidationInspection<?> getInspection();

  public abstract @Nullable QualityToolConfigurationProvider<C> getConfigurationProvider();

  public abstract @NotNull Configurable getToolConfigurable(@NotNull Project project);

  public abstract @NotNull QualityToolProjectConfiguration<C> getProjectConfiguration(@NotNull Project project);

  public abstract @NotNull C createConfiguration();

  /**
   * The id under which the validation inspection is registered, so that a profile can be asked whether it is on.
   */
  public @NotNull String getInspectionId() {
    return getInspection().getID();
  }

  public @NotNull String getInspectionShortName(@NotNull Project project) {
    return getInspection().getShortName();
  }
}
