// Stand-in for the IDE platform's TemplateSettings: the live templates the IDE knows; the stand-in loads none.
package com.intellij.codeInsight.template.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TemplateSettings {
  private static final TemplateSettings INSTANCE = new TemplateSettings();
  private final List<TemplateImpl> myTemplates = new ArrayList<>();

  public static TemplateSettings getInstance() {
    return INSTANCE;
  }

  public Collection<TemplateImpl> getTemplates() {
    return myTemplates;
  }
}
