// Stand-in for the IDE platform's FragmentedTemplateException: template blocks could not be laid among the markup blocks.
package com.intellij.xml.template.formatter;

public class FragmentedTemplateException extends Exception {
  public FragmentedTemplateException() {
  }
}
