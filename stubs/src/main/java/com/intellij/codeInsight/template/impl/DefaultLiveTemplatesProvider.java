// Stand-in for the IDE platform's DefaultLiveTemplatesProvider: names the bundled live template files of a plugin.
package com.intellij.codeInsight.template.impl;

public interface DefaultLiveTemplatesProvider {
  String[] getDefaultLiveTemplateFiles();

  String[] getHiddenLiveTemplateFiles();
}
