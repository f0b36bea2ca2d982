// Stand-in for the IDE platform's LanguageExtension: the extension of one kind that a language has, as plug-ins
// register it under <TAG language="..." implementationClass="..."/> in their META-INF/plugin.xml.
package com.intellij.lang;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class LanguageExtension<T> {
  private final String myTag;
  private final Map<String, Optional<T>> myByLanguageId = new ConcurrentHashMap<>();

  public LanguageExtension(@NotNull String tag) {
    myTag = tag;
  }

  public @Nullable T forLanguage(@Nullable Language language) {
    // Only an entry whose language attribute equals this exact id is found, and the answer, even
    // an empty one, stays cached per id. A dialect gets nothing from its base language here,
    // unlike the platform, which falls back to extensions of base languages.
    return language == null ? null : myByLanguageId.computeIfAbsent(language.getID(), this::fromPluginXml).orElse(null);
  }

  @SuppressWarnings("unchecked")
  private Optional<T> fromPluginXml(@NotNull String languageId) {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) loader = LanguageExtension.class.getClassLoader();
    for (Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(loader, myTag)) {
      if (languageId.equals(entry.getAttribute("language"))) {
        try {
          return Optional.of((T)Class.forName(entry.getAttribute("implementationClass"), true, loader).getDeclaredConstructor().newInstance());
        }
        catch (Exception e) {
          throw new IllegalStateException("Cannot read the " + myTag + " of " + languageId, e);
        }
      }
    }
    return Optional.empty();
  }
}
