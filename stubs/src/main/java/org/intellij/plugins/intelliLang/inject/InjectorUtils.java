// Stand-in for the IntelliLang plugin's InjectorUtils: helpers for injectors and the registered injection supports.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.lang.Language;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public final class InjectorUtils {
  private InjectorUtils() {
  }

  /** The registered language injection supports (intelliLang.languageSupport). */
  public static @NotNull Collection<LanguageInjectionSupport> getActiveInjectionSupports() {
    ClassLoader loader = InjectorUtils.class.getClassLoader();
    return com.intellij.ide.plugins.ExampleHost.descriptorEntries(loader, "intelliLang.languageSupport").stream().map(entry ->
      (LanguageInjectionSupport)com.intellij.ide.plugins.ExampleHost.create("intelliLang.languageSupport", entry.getAttribute("implementation"), "", loader)
        .instanceOrFail()).toList();
  }

  /** Marks the files injected into the host with the value; nothing is injected here. */
  public static <T> void putInjectedFileUserData(@NotNull PsiElement element, Language language, @NotNull Key<T> key, T value) {
  }

  /** Records which support injected the language into the host. */
  public static void registerSupport(@NotNull LanguageInjectionSupport support, boolean settingsAvailable, @NotNull PsiElement element,
                                     Language language) {
  }
}
