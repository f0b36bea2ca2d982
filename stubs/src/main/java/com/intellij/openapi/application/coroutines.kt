// Stand-in for the IDE platform's EDT coroutine dispatcher (here: the code runs unconfined, on the current thread).
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher
  get() = Dispatchers.Unconfined
