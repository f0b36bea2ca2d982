package com.jetbrains.php.phing.ui.explorer;

import com.jetbrains.php.phing.PhingBuildFile;

/**
 * Told when build files are added to, removed from or changed in the Phing settings.
 */
public interface PhingStateListener {
  void buildFileAdded(PhingBuildFile buildFile);

  void buildFileRemoved(PhingBuildFile buildFile);

  void buildFileChanged(PhingBuildFile buildFile);
}
