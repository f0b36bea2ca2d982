/*
 * Fetches EnvironmentService asynchronously within a cancellable blocking coroutine, then reads
 * the Composer install key, so Java callers get a plain Boolean.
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
    @Suppress("REDUNDANT_CAST")
    val environmentService = (ApplicationManager.getApplication() as ComponentManagerEx).getServiceAsync(EnvironmentService::class.java)

    // When the key is unset the default "false" applies; parseBoolean gives true only for "true",
    // in any letter case.
    java.lang.Boolean.parseBoolean(environmentService.getEnvironmentValue(PhpEnvironmentProvider.Keys.COMPOSER_INSTALL_KEY, "false"))
  }
}
