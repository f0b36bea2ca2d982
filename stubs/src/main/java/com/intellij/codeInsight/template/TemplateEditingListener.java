// Stand-in for the IDE platform's TemplateEditingListener: told how editing a live template ends.
package com.intellij.codeInsight.template;

public interface TemplateEditingListener {
  void templateFinished(Template template, boolean brokenOff);

  default void templateCancelled(Template template) {
  }
}
