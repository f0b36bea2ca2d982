package com.intellij.php.frontback.impl

import com.jetbrains.php.config.PhpProjectSharedConfiguration
import kotlinx.coroutines.channels.ProducerScope

// Sends an initial signal, then one more on every shared configuration state change.
internal suspend fun ProducerScope<Unit>.languageLevelListener(): PhpProjectSharedConfiguration.StateChangedListener {
  // Gives collectors the current level at once, before any state change happens.
  trySend(Unit)

  return PhpProjectSharedConfiguration.StateChangedListener {
    // trySend never suspends; if the channel cannot take the signal it is dropped, which only
    // loses a redundant refresh.
    trySend(Unit)
  }
}
