// Stand-in for the IDE platform's TemplateImpl: a named live template with a text and a group.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Template;

public class TemplateImpl extends Template {
  private final String myKey;
  private final String myGroupName;
  private String myDescription;

  public TemplateImpl(String key, String text, String group) {
    myKey = key;
    myGroupName = group;
    addTextSegment(text);
  }

  @Override
  public String getKey() {
    return myKey;
  }

  public String getGroupName() {
    return myGroupName;
  }

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String description) {
    myDescription = description;
  }
}
