// Stand-in for the IDE platform's TemplateImpl: a live template given by key, text with $VAR$ placeholders, and group.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.Template;

import java.util.ArrayList;
import java.util.List;

public class TemplateImpl extends Template {
  private final String myKey;
  private final String myString;
  private final String myGroupName;
  private String myDescription;
  private boolean myDeactivated;
  private final List<String> myVariableNames = new ArrayList<>();

  public TemplateImpl(String key, String string, String groupName) {
    myKey = key;
    myString = string;
    myGroupName = groupName;
    addTextSegment(string);
  }

  @Override
  public String getKey() {
    return myKey;
  }

  public String getString() {
    return myString;
  }

  public String getGroupName() {
    return myGroupName;
  }

  public boolean isDeactivated() {
    return myDeactivated;
  }

  public void setDeactivated(boolean deactivated) {
    myDeactivated = deactivated;
  }

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String description) {
    myDescription = description;
  }

  // The text already holds the $name$ placeholder, so only the variable is recorded.
  @Override
  public void addVariable(String name, Expression expression, Expression defaultValue, boolean isAlwaysStopAt) {
    myVariableNames.add(name);
  }

  @Override
  public List<String> getVariableNames() {
    return myVariableNames;
  }
}
