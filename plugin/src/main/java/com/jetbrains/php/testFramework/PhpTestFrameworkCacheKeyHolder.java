package com.jetbrains.php.testFramework;

import org.jetbrains.annotations.NotNull;

/**
 * Interface is intended to upgrade indexing of class names.
 * If you want to cache class names for test framework you must implement this interface.
 */
public interface PhpTestFrameworkCacheKeyHolder {

  /**
   * @return short string that can be placed to column of HashMap
   */
  @NotNull
  String getId();

  /**
   * @return true if the cache value is worth of invalidation after class is added to or removed from file,
   * this means that the class is documented by some document like XML or YAML file
   */
  boolean isProjectLevel();
}
