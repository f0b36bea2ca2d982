// Stand-in for the IntelliLang plugin's InjectedLanguage: a language to inject, by id.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InjectedLanguage {
  private final String myId;

  private InjectedLanguage(@NotNull String id) {
    myId = id;
  }

  public static @Nullable InjectedLanguage create(@Nullable String id) {
    return id == null ? null : new InjectedLanguage(id);
  }

  public static @Nullable Language findLanguageById(@Nullable String id) {
    return id == null ? null : Language.findLanguageByID(id);
  }

  public @NotNull String getID() {
    return myId;
  }

  public @Nullable Language getLanguage() {
    return findLanguageById(myId);
  }
}
