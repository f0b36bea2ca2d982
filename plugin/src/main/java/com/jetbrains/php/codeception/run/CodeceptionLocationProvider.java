package com.jetbrains.php.codeception.run;

import com.jetbrains.php.phpunit.PhpUnitQualifiedNameLocationProvider;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the test locations a Codeception run reports; its report printer writes them in the
 * PHPUnit "file::class::method" form, mapped back to local files through the path mapper.
 */
public class CodeceptionLocationProvider extends PhpUnitQualifiedNameLocationProvider {
  public CodeceptionLocationProvider(@NotNull PhpPathMapper pathMapper) {
    super(pathMapper);
  }
}
