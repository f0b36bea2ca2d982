/*
 * Tells the IDE where the bundled PHP live templates are: one default resource path and no hidden
 * template files.
 */
package com.jetbrains.php.lang.liveTemplates;

import com.intellij.codeInsight.template.impl.DefaultLiveTemplatesProvider;

public class PhpDefaultLiveTemplatesProvider implements DefaultLiveTemplatesProvider {
  public String[] getDefaultLiveTemplateFiles() {
    return new String[]{"/liveTemplates/php"};
  }

  public String[] getHiddenLiveTemplateFiles() {
    return null;
  }
}
