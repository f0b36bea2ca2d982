// Stand-in for the IDE platform's GeneratorPeerImpl: a generator's settings form with no background work and no state listeners.
package com.intellij.platform;

import org.jetbrains.annotations.NotNull;

public abstract class GeneratorPeerImpl<T> implements ProjectGeneratorPeer<T> {
  @Override
  public boolean isBackgroundJobRunning() {
    return false;
  }

  @Override
  public void addSettingsStateListener(@NotNull WebProjectGenerator.SettingsStateListener listener) {
  }
}
