// Stand-in for the IDE platform's AccessToken: a held lock, let go by finish() or close (no lock is held here).
package com.intellij.openapi.application;

public class AccessToken implements AutoCloseable {
  public void finish() {
  }

  @Override
  public void close() {
    finish();
  }
}
