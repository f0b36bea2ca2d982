package com.jetbrains.php.config

import com.intellij.platform.backend.observation.ActivityKey
import com.jetbrains.php.PhpBundle

/**
 * The IDE's name for PHP project configuration work (detecting Composer configs and source roots) while it runs.
 */
object PhpActivityKey : ActivityKey {
  override fun getPresentableName(): String = PhpBundle.message("php.activity.key.presentable.name")
}
