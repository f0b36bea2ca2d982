// Stand-in for the IDE platform's WizardContext: the new-project wizard's context.
package com.intellij.ide.util.projectWizard;

public class WizardContext {
}
