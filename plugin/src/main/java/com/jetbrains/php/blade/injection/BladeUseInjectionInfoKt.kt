/*
 * Holds the cache key for use-directive injection descriptions and the " as " text placed before
 * alias ranges.
 */
@file:JvmName("BladeUseInjectionInfoKt")

package com.jetbrains.php.blade.injection

import com.intellij.openapi.util.Key
import com.intellij.psi.util.CachedValue

internal val INJECTION_DESCRIPTION = Key.create<CachedValue<BladeInjectInjectionInfo.InjectionDescription>>("BLADE_USE_INJECTION_DESCRIPTION")
internal const val USE_AS_ALIAS_MIDDLE_PART = " as "
