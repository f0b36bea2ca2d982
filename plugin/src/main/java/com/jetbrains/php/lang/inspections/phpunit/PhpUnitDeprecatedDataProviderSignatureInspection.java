package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpTestFrameworkVersionDetector;
import com.jetbrains.php.phpunit.PhpUnitSettings;
import com.jetbrains.php.phpunit.PhpUnitSettingsManager;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;
import org.jetbrains.annotations.NotNull;

/**
 * The PHPUnit version check of the data provider signature rules (PHPUnit 10 deprecated the
 * doc-comment metadata those rules read); the annotation-to-attribute inspection asks it too.
 */
public final class PhpUnitDeprecatedDataProviderSignatureInspection {
  private PhpUnitDeprecatedDataProviderSignatureInspection() {
  }

  /** Some PHPUnit configuration of the project has a detected version of 10.0.0 or later. */
  public static boolean atLeastPhpUnit10(@NotNull Project project) {
    for (PhpUnitSettings settings : PhpUnitSettingsManager.getInstance(project).getAllSettings()) {
      String version = PhpTestFrameworkVersionCache.getCache(project, settings);
      if (StringUtil.isNotEmpty(version) && PhpTestFrameworkVersionDetector.versionCompare(version, "10.0.0") >= 0) {
        return true;
      }
    }
    return false;
  }
}
