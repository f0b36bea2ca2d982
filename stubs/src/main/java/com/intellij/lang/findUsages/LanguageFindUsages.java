// Stand-in for the IDE platform's LanguageFindUsages: the find-usages provider each language registers (lang.findUsagesProvider).
package com.intellij.lang.findUsages;

import com.intellij.lang.LanguageExtension;

public final class LanguageFindUsages extends LanguageExtension<FindUsagesProvider> {
  public static final LanguageFindUsages INSTANCE = new LanguageFindUsages();

  private LanguageFindUsages() {
    super("lang.findUsagesProvider");
  }
}
