/*
 * Builds element patterns that match Blade injectable text by section name.
 */
package com.jetbrains.php.blade.injection;

import com.intellij.openapi.project.DumbAware;
import com.intellij.patterns.InitialPatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.blade.psi.BladeInjectableText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladePatterns extends PlatformPatterns implements DumbAware {
  /**
   * A match needs a BladeInjectableText whose section name equals blockName exactly. Null and
   * every other type fail. For example, bladeSection("scripts") accepts text in section "scripts"
   * but not in "Scripts".
   */
  public static BladeElementPattern bladeSection(final @NotNull String blockName) {
    return new BladeElementPattern.Capture<>(
      new InitialPatternCondition<BladeInjectableText>(BladeInjectableText.class) {
        @Override
        public boolean accepts(final @Nullable Object o, final ProcessingContext context) {
          return o instanceof BladeInjectableText && blockName.equals(((BladeInjectableText)o).getSectionName());
        }
      }
    );
  }
}
