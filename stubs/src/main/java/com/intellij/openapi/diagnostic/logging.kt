// Stand-in for the IDE platform's Kotlin logging helpers: a logger per class, and a failed Result logged to give null.
package com.intellij.openapi.diagnostic

fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()

/** The logger named after the class T. */
inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
