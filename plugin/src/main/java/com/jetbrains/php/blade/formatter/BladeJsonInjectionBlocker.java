/*
 * Refuses JSON as the injected language of HTML script tags and returns false for every other
 * language.
 */
package com.jetbrains.php.blade.formatter;

import com.intellij.json.JsonLanguage;
import com.intellij.lang.Language;
import com.intellij.psi.impl.source.html.HtmlScriptInjectionBlocker;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

/**
 * Denies JSON injection into script tags, see {@link HtmlScriptInjectionBlocker}
 */
public final class BladeJsonInjectionBlocker implements HtmlScriptInjectionBlocker {
  @Override
  public boolean isLanguageInjectionDenied(@NotNull XmlTag scriptTag, @NotNull Language language) {
    // Because this is an instanceof test, any subclass of JsonLanguage is denied too.
    if (!(language instanceof JsonLanguage)) {
      return false;
    }

    return true;
  }
}
