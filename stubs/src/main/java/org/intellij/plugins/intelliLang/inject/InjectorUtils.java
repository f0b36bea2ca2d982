// Stand-in for the IntelliLang plugin's InjectorUtils: helpers for injectors (no injected files are built here).
package org.intellij.plugins.intelliLang.inject;

import com.intellij.lang.Language;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

public final class InjectorUtils {
  private InjectorUtils() {
  }

  public static @NotNull Collection<LanguageInjectionSupport> getActiveInjectionSupports() {
    return Collections.emptyList();
  }

  /** Marks the files injected into the host with the value; nothing is injected here. */
  public static <T> void putInjectedFileUserData(@NotNull PsiElement element, Language language, @NotNull Key<T> key, T value) {
  }

  /** Records which support injected the language into the host. */
  public static void registerSupport(@NotNull LanguageInjectionSupport support, boolean settingsAvailable, @NotNull PsiElement element,
                                     Language language) {
  }
}
