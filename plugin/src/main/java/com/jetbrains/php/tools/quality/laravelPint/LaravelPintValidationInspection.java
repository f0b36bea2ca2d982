/*
 * An inspection that runs Pint through the shared LaravelPintAnnotatorProxy annotator and is filed
 * under the general PHP inspection group.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.tools.quality.QualityToolAnnotator;
import com.jetbrains.php.tools.quality.QualityToolValidationInspection;

import org.jetbrains.annotations.NotNull;

/**
 * Reports the code Laravel Pint would change; its options live in the project's LaravelPintOptionsConfiguration.
 */
public class LaravelPintValidationInspection extends QualityToolValidationInspection<LaravelPintValidationInspection> {
  @Override
  public String @NotNull [] getGroupPath() {
    return PhpInspection.GROUP_PATH_GENERAL;
  }

  @Override
  public @NotNull String getShortName() {
    // The short name is the simple class name, so renaming the class changes the inspection's
    // identifier.
    return getClass().getSimpleName();
  }

  @Override
  protected @NotNull QualityToolAnnotator<LaravelPintValidationInspection> getAnnotator() {
    return LaravelPintAnnotatorProxy.INSTANCE;
  }

  @Override
  public String getToolName() {
    return "Laravel Pint";
  }
}
