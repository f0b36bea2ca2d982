package com.jetbrains.php.refactoring.introduce;

/**
 * The dialog of an introduce refactoring as its presenter sees it; it also hands out the settings
 * the user chose.
 */
public interface PhpIntroduceBaseDisplay extends PhpIntroduceBaseSettings {
  void show();

  boolean isOK();
}
