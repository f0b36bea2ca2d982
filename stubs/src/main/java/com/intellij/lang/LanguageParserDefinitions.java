// Stand-in for the IDE platform's LanguageParserDefinitions: the parser definition registered for each language.
package com.intellij.lang;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LanguageParserDefinitions {
  public static final LanguageParserDefinitions INSTANCE = new LanguageParserDefinitions();
  private final Map<Language, ParserDefinition> myDefinitions = new ConcurrentHashMap<>();

  public @Nullable ParserDefinition forLanguage(@Nullable Language language) {
    return language == null ? null : myDefinitions.get(language);
  }

  /** Registers a definition for the language of its file node type; the first one registered stays. */
  public void register(@NotNull ParserDefinition definition) {
    Language language = definition.getFileNodeType().getLanguage();
    if (language != null) myDefinitions.putIfAbsent(language, definition);
  }

  public void addExplicitExtension(@NotNull Language language, @NotNull ParserDefinition definition) {
    myDefinitions.put(language, definition);
  }
}
