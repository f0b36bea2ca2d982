// Stand-in for the IDE platform's CodeStyleSettingsModifier: an extension that may change or take over the code style of a file.
package com.intellij.psi.codeStyle.modifier;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import java.util.function.Consumer;

public interface CodeStyleSettingsModifier {
  /** Changes the file's transient settings; true when it changed them. */
  boolean modifySettings(TransientCodeStyleSettings settings, PsiFile file);

  String getName();

  default boolean mayOverrideSettingsOf(Project project) {
    return false;
  }

  default Consumer<CodeStyleSettings> getDisablingFunction(Project project) {
    return null;
  }

  default CodeStyleStatusBarUIContributor getStatusBarUiContributor(TransientCodeStyleSettings transientSettings) {
    return null;
  }
}
