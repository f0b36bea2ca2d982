package com.jetbrains.php.run.remoteDebug

import com.intellij.openapi.help.HelpManager
import com.jetbrains.php.debug.PhpDebugConfigInstructionsPanel

/** Opens the help topic on zero-configuration debugging. */
internal val OPEN_ZERO_CONFIGURATION_TUTORIAL: Runnable = Runnable {
  HelpManager.getInstance().invokeHelp(PhpDebugConfigInstructionsPanel.ZERO_CONFIGURATION_TUTORIAL)
}
