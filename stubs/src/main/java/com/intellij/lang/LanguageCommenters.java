// Stand-in for the IDE platform's LanguageCommenters: the commenter of each language, as plug-ins register it
// under <lang.commenter language="..." implementationClass="..."/> in their META-INF/plugin.xml.
package com.intellij.lang;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class LanguageCommenters {
  public static final LanguageCommenters INSTANCE = new LanguageCommenters();
  private final Map<Language, Commenter> myCommenters = new ConcurrentHashMap<>();

  public @Nullable Commenter forLanguage(@Nullable Language language) {
    if (language == null) return null;
    Commenter commenter = myCommenters.get(language);
    if (commenter == null) {
      commenter = fromPluginXml(language.getID());
      if (commenter != null) myCommenters.putIfAbsent(language, commenter);
    }
    return commenter;
  }

  private static @Nullable Commenter fromPluginXml(String languageId) {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) loader = LanguageCommenters.class.getClassLoader();
    try {
      Enumeration<URL> urls = loader.getResources("META-INF/plugin.xml");
      while (urls.hasMoreElements()) {
        try (InputStream in = urls.nextElement().openStream()) {
          NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
            .getElementsByTagName("lang.commenter");
          for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element)entries.item(i);
            if (languageId.equals(entry.getAttribute("language"))) {
              return (Commenter)Class.forName(entry.getAttribute("implementationClass"), true, loader)
                .getDeclaredConstructor().newInstance();
            }
          }
        }
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot read the commenter of " + languageId, e);
    }
    return null;
  }
}
