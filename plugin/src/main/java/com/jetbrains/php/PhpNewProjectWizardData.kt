/*
 * Shares the Composer choice with other wizard steps, which read it through phpData from the step
 * data stored under KEY.
 */
package com.jetbrains.php

import com.intellij.ide.wizard.NewProjectWizardStep
import com.intellij.openapi.util.Key

interface PhpNewProjectWizardData {
  var useComposer: Boolean

  companion object {
    val KEY = Key.create<PhpNewProjectWizardData>(PhpNewProjectWizardData::class.java.name)

    @JvmStatic
    val NewProjectWizardStep.phpData: PhpNewProjectWizardData? get() = data.getUserData(KEY)
  }

}
