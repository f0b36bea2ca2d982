package com.jetbrains.php.config.phpInfo;

/**
 * Which engine an interpreter binary is: PHP itself or HHVM (told apart by whether phpinfo reports
 * an HHVM version).
 */
public enum PhpBinaryType {
  PHP, HHVM
}
