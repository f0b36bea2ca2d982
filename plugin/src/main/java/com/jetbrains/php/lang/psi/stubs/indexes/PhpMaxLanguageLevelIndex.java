package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageFeatureUsagesTracker;
import com.jetbrains.php.config.PhpLanguageLevel;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The highest language level a project's code uses: the lowest level that has every language feature the project was
 * seen to use (as the language level inspection records them in PhpLanguageFeatureUsagesTracker).
 */
public final class PhpMaxLanguageLevelIndex {
  private PhpMaxLanguageLevelIndex() {
  }

  /** Null when no feature use was recorded, or no level has them all. */
  public static @Nullable PhpLanguageLevel getMaxUsedLanguageLevel(@NotNull Project project) {
    EnumSet<PhpLanguageFeature> used = PhpLanguageFeatureUsagesTracker.getInstance().getUsedFeatures(project);
    if (used.isEmpty()) return null;
    for (PhpLanguageLevel level : PhpLanguageLevel.values()) {
      if (used.stream().allMatch(level::hasFeature)) return level;
    }
    return null;
  }
}
