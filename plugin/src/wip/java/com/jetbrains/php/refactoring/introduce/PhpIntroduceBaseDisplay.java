package com.jetbrains.php.refactoring.introduce;

/**
 * The dialog side of an introduce refactoring as its presenter sees it: it shows, tells whether
 * the user confirmed, and gives the entered settings.
 */
public interface PhpIntroduceBaseDisplay extends PhpIntroduceBaseSettings {
  void show();

  boolean isOK();
}
