package com.jetbrains.php.phing;

/**
 * Told when a Phing build ends.
 */
public interface PhingBuildListener {
  PhingBuildListener NULL = exitCode -> {
  };

  void buildFinished(int exitCode);
}
