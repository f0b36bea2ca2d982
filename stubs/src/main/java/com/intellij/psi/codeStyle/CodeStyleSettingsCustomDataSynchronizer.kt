// Stand-in for the IDE platform's CodeStyleSettingsCustomDataSynchronizer: keeps one language's custom code style settings in step between front and back end; the stand-in syncs nothing.
package com.intellij.psi.codeStyle

import com.intellij.lang.Language

abstract class CodeStyleSettingsCustomDataSynchronizer<T : CustomCodeStyleSettings> {
  abstract val language: Language
  abstract val customCodeStyleSettingsClass: Class<T>
}
