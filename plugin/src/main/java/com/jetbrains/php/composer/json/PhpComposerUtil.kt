/*
 * Reads a boolean flag from the IDE environment service that tells whether composer install should
 * run without prompting.
 */
package com.jetbrains.php.composer.json

import com.intellij.ide.environment.EnvironmentService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.progress.runBlockingCancellable
import com.jetbrains.php.config.PhpEnvironmentProvider

object PhpComposerUtil {
  @JvmStatic
  fun shouldRunComposerInstallSilently(): Boolean = runBlockingCancellable {
    val environmentService = (ApplicationManager.getApplication() as ComponentManagerEx).getServiceAsync(EnvironmentService::class.java)
    // Falls back to "false" when the key has no value, and any text other than "true"
    // (case-insensitive) yields false through toBoolean.
    environmentService.getEnvironmentValue(
      PhpEnvironmentProvider.Keys.COMPOSER_INSTALL_KEY,
      "false"
    ).toBoolean()
  }
}
