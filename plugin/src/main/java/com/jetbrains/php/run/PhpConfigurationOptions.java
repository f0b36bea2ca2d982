/*
 * Holds the option key string for PHP's include_path setting as an interface constant.
 */
package com.jetbrains.php.run;

public interface PhpConfigurationOptions {
  String INCLUDE_PATH = "include_path";
}
