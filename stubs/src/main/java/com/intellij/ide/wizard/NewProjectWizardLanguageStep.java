// Stand-in for the IDE platform's NewProjectWizardLanguageStep: the wizard step that chose the language, with the new
// project's name and location.
package com.intellij.ide.wizard;

import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.util.UserDataHolderBase;

public class NewProjectWizardLanguageStep implements NewProjectWizardStep {
  private final UserDataHolder myData = new UserDataHolderBase();
  private final String myName;
  private final String myPath;

  public NewProjectWizardLanguageStep(String name, String path) {
    myName = name;
    myPath = path;
  }

  @Override
  public UserDataHolder getData() {
    return myData;
  }

  public String getName() {
    return myName;
  }

  public String getPath() {
    return myPath;
  }
}
