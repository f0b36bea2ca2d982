// Stand-in for the IDE platform's FileTemplate: the text a new file starts from.
package com.intellij.ide.fileTemplates;

import java.io.IOException;
import java.util.Properties;

public interface FileTemplate {
  String getName();

  String getText();

  /** The text with each ${NAME} replaced by the property of that name, where one is given. */
  default String getText(Properties attributes) throws IOException {
    String text = getText();
    for (String name : attributes.stringPropertyNames()) {
      text = text.replace("${" + name + "}", attributes.getProperty(name));
    }
    return text;
  }

  default String getExtension() {
    return "";
  }

  default boolean isLiveTemplateEnabled() {
    return false;
  }

  default void setLiveTemplateEnabled(boolean value) {
  }

  default boolean isReformatCode() {
    return true;
  }
}
