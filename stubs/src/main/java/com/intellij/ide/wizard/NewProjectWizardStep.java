// Stand-in for the IDE platform's NewProjectWizardStep: one step of the new project wizard, with data shared between steps.
package com.intellij.ide.wizard;

import com.intellij.openapi.util.UserDataHolder;

public interface NewProjectWizardStep {
  /** Data the wizard's steps share, stored under typed keys. */
  UserDataHolder getData();
}
