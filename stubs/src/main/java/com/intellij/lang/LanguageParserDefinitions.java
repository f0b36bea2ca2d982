// Stand-in for the IDE platform's LanguageParserDefinitions: the parser definition of each language, as the
// plug-ins register it under <lang.parserDefinition language="..." implementationClass="..."/> in their
// META-INF/plugin.xml, or as set explicitly.
package com.intellij.lang;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LanguageParserDefinitions {
  public static final LanguageParserDefinitions INSTANCE = new LanguageParserDefinitions();
  private final Map<Language, ParserDefinition> myDefinitions = new ConcurrentHashMap<>();

  public @Nullable ParserDefinition forLanguage(@Nullable Language language) {
    if (language == null) return null;
    ParserDefinition definition = myDefinitions.get(language);
    if (definition == null) {
      definition = fromPluginXml(language.getID());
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

  private static @Nullable ParserDefinition fromPluginXml(@NotNull String languageId) {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) loader = LanguageParserDefinitions.class.getClassLoader();
    try {
      Enumeration<URL> urls = loader.getResources("META-INF/plugin.xml");
      while (urls.hasMoreElements()) {
        try (InputStream in = urls.nextElement().openStream()) {
          NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
            .getElementsByTagName("lang.parserDefinition");
          for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element)entries.item(i);
            if (languageId.equals(entry.getAttribute("language"))) {
              Object definition = Class.forName(entry.getAttribute("implementationClass"), true, loader)
                .getDeclaredConstructor().newInstance();
              return (ParserDefinition)definition;
            }
          }
        }
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot read the parser definition of " + languageId, e);
    }
    return null;
  }
}
