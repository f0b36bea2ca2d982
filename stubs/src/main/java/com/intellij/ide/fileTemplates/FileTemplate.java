// Stand-in for the IDE platform's FileTemplate: the text a new file starts from.
package com.intellij.ide.fileTemplates;

public interface FileTemplate {
  String getName();

  String getText();
}
