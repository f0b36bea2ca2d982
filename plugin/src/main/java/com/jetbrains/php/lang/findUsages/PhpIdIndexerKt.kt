/*
 * Holds the PHP plugin id that indexRoot uses to look up the plugin.
 */
@file:JvmName("PhpIdIndexerKt")

package com.jetbrains.php.lang.findUsages

import com.intellij.openapi.extensions.PluginId

internal val phpPluginId: PluginId = PluginId.getId("com.jetbrains.php")
