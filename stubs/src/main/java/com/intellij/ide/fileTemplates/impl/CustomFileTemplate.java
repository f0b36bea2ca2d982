// Stand-in for the IDE platform's CustomFileTemplate: a file template made in code, with a name, an extension and text set on it.
package com.intellij.ide.fileTemplates.impl;

import com.intellij.ide.fileTemplates.FileTemplate;

public class CustomFileTemplate implements FileTemplate {
  private final String myName;
  private final String myExtension;
  private String myText = "";
  private boolean myLiveTemplateEnabled;

  public CustomFileTemplate(String name, String extension) {
    myName = name;
    myExtension = extension;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getExtension() {
    return myExtension;
  }

  @Override
  public String getText() {
    return myText;
  }

  public void setText(String text) {
    myText = text == null ? "" : text;
  }

  @Override
  public boolean isLiveTemplateEnabled() {
    return myLiveTemplateEnabled;
  }

  @Override
  public void setLiveTemplateEnabled(boolean value) {
    myLiveTemplateEnabled = value;
  }
}
