// Stand-in for the IntelliLang plugin's TemporaryPlacesRegistry: languages the user injected into single places for a while (none here).
package org.intellij.plugins.intelliLang.inject;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TemporaryPlacesRegistry {
  private static final LanguageInjectionSupport SUPPORT = new AbstractLanguageInjectionSupport() {
    @Override
    public @NotNull String getId() {
      return "temp";
    }

    @Override
    public Class @NotNull [] getPatternClasses() {
      return new Class[0];
    }
  };

  private static final TemporaryPlacesRegistry INSTANCE = new TemporaryPlacesRegistry();

  /**
   * Ignores the project and returns one shared registry, unlike the plugin, which keeps one per
   * project.
   */
  public static TemporaryPlacesRegistry getInstance(Project project) {
    return INSTANCE;
  }

  public @NotNull LanguageInjectionSupport getLanguageInjectionSupport() {
    return SUPPORT;
  }

  /**
   * Always null here, since no places are kept.
   */
  public @Nullable InjectedLanguage getLanguageFor(@NotNull PsiLanguageInjectionHost host, PsiFile containingFile) {
    return null;
  }
}
