/*
 * Connects PHP code style settings to the platform's custom-data synchronization by supplying only
 * the language and the settings class that the inherited logic works on.
 */
package com.intellij.php.frontback.impl

import com.intellij.psi.codeStyle.CodeStyleSettingsCustomDataSynchronizer
import com.jetbrains.php.lang.PhpLanguage
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings

class PhpCodeStyleSettingsCustomDataSynchronizer : CodeStyleSettingsCustomDataSynchronizer<PhpCodeStyleSettings>() {

  override val language: PhpLanguage
    get() = PhpLanguage.INSTANCE

  /**
   * The class token tells the synchronizer which custom settings type to handle.
   */
  override val customCodeStyleSettingsClass: Class<PhpCodeStyleSettings>
    get() = PhpCodeStyleSettings::class.java

}
