// Stand-in for the IDE platform's LiveTemplateLookupElementImpl: the completion item of one live template; the stand-in expands nothing.
package com.intellij.codeInsight.template.impl;

public class LiveTemplateLookupElementImpl extends LiveTemplateLookupElement {
  private final TemplateImpl myTemplate;

  public LiveTemplateLookupElementImpl(TemplateImpl template, boolean sudden) {
    super(template.getKey(), sudden);
    myTemplate = template;
  }

  public TemplateImpl getTemplate() {
    return myTemplate;
  }
}
