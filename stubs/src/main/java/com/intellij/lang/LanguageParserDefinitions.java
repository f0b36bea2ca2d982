// Stand-in for the IDE platform's LanguageParserDefinitions: the parser definition of each language, as the
// plug-ins register it under <lang.parserDefinition language="..." implementationClass="..."/> in their
// META-INF/plugin.xml, or as set explicitly; plain text has the platform's own.
package com.intellij.lang;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LanguageParserDefinitions {
  public static final LanguageParserDefinitions INSTANCE = new LanguageParserDefinitions();
  private final Map<Language, ParserDefinition> myDefinitions = new ConcurrentHashMap<>();
  private final LanguageExtension<ParserDefinition> myRegistered = new LanguageExtension<>("lang.parserDefinition");

  public @Nullable ParserDefinition forLanguage(@Nullable Language language) {
    if (language == null) return null;
    ParserDefinition definition = myDefinitions.get(language);
    if (definition == null) {
      definition = language == com.intellij.openapi.fileTypes.PlainTextLanguage.INSTANCE
                   ? new com.intellij.openapi.fileTypes.PlainTextParserDefinition() : myRegistered.forLanguage(language);
      if (definition != null) myDefinitions.putIfAbsent(language, definition);
    }
    return definition;
  }

  /** Registers a definition for the language of its file node type; one registered before stays. */
  public void register(@NotNull ParserDefinition definition) {
    Language language = definition.getFileNodeType().getLanguage();
    if (language != null) myDefinitions.putIfAbsent(language, definition);
  }

  public void addExplicitExtension(@NotNull Language language, @NotNull ParserDefinition definition) {
    myDefinitions.put(language, definition);
  }
}
