// Stand-in for the IDE platform's EnvironmentVariablesTextFieldWithBrowseButton: a field that
// edits environment variables, shown as "NAME=value;NAME2=value2".
package com.intellij.execution.configuration;

import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnvironmentVariablesTextFieldWithBrowseButton extends TextFieldWithBrowseButton {
  private Map<String, String> myEnvs = new LinkedHashMap<>();

  /**
   * Text typed into the field never updates this map here; the IDE's version parses edited text
   * back into its variables.
   */
  public Map<String, String> getEnvs() {
    return myEnvs;
  }

  public void setEnvs(Map<String, String> envs) {
    myEnvs = new LinkedHashMap<>(envs);
    StringBuilder text = new StringBuilder();
    envs.forEach((name, value) -> text.append(text.length() == 0 ? "" : ";").append(name).append('=').append(value));
    setText(text.toString());
  }
}
