package com.jetbrains.php.blade.lang

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.ApiStatus

/**
 * Extension point for plugins that want to process Blade custom directives.
 *
 * Implement this interface and register it in `plugin.xml` using
 * `com.jetbrains.php.blade.bladeDirectiveContributor` extension point to integrate
 * custom directive logic into the Blade language support.
 */
@ApiStatus.Experimental
interface BladeDirectiveContributor {
  /**
   * Provides a collection of custom Blade directive definitions handled by this contributor.
   *
   * @param project the project context
   * @return a collection of custom directives that this contributor handles
   */
  fun getDirectives(project: Project?): Collection<BladeCustomDirective>

  /**
   * Contributors are looked up through this name, which must match the name registered in
   * plugin.xml.
   */
  companion object {
    @JvmStatic
    val EP_NAME: ExtensionPointName<BladeDirectiveContributor> = ExtensionPointName("com.jetbrains.php.blade.bladeDirectiveContributor")
  }
}
