// Stand-in for the IDE platform's Kotlin logging helpers: a failed Result is logged and gives null.
package com.intellij.openapi.diagnostic

fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()
