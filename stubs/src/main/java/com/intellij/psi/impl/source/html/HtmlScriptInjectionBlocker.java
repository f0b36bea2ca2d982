// Stand-in for the IDE platform's HtmlScriptInjectionBlocker: may deny injecting a language into a script tag.
package com.intellij.psi.impl.source.html;

import com.intellij.lang.Language;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

public interface HtmlScriptInjectionBlocker {
  boolean isLanguageInjectionDenied(@NotNull XmlTag scriptTag, @NotNull Language language);
}
