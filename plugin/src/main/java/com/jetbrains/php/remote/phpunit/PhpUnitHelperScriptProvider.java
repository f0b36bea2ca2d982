/*
 * Supplies two PHPUnit helper scripts, phpunit.php and phpstorm_bootstrap.php, each associated
 * with PhpUnitExecutionUtil. The same immutable list is returned on every call.
 */
package com.jetbrains.php.remote.phpunit;

import com.jetbrains.php.phpunit.PhpUnitExecutionUtil;
import com.jetbrains.php.remote.PhpHelperScriptProvider;

import java.util.Collection;
import java.util.List;

public class PhpUnitHelperScriptProvider extends PhpHelperScriptProvider {
  private final static List<PhpHelpersScript> SCRIPT = List.of(
    new PhpHelpersScript("phpunit.php", PhpUnitExecutionUtil.class),
    new PhpHelpersScript("phpstorm_bootstrap.php", PhpUnitExecutionUtil.class));

  @Override
  public Collection<PhpHelpersScript> getHelperScripts() {
    return SCRIPT;
  }
}
