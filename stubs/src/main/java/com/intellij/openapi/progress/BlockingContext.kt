// Stand-in for the IDE platform's blockingContext: runs blocking code from a coroutine (here: at once).
package com.intellij.openapi.progress

fun <T> blockingContext(action: () -> T): T = action()
