/*
 * Registers the PHP helper scripts used for Codeception runs: three printer scripts, also exposed
 * publicly, plus codeception.php, each resolved relative to CodeceptionUtil.
 */
package com.jetbrains.php.codeception.run.remote;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeception.CodeceptionUtil;
import com.jetbrains.php.remote.PhpHelperScriptProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class CodeceptionHelperScriptProvider extends PhpHelperScriptProvider {
  public static final List<PhpHelperScriptProvider.PhpHelpersScript> PRINTERS = Arrays.asList(
    new PhpHelperScriptProvider.PhpHelpersScript("codeception_24_56.php", CodeceptionUtil.class),
    new PhpHelperScriptProvider.PhpHelpersScript("codeception_24_70.php", CodeceptionUtil.class),
    new PhpHelperScriptProvider.PhpHelpersScript("codeception_before_24.php", CodeceptionUtil.class));

  /**
   * Appends codeception.php after the printers, so this list holds four scripts with
   * codeception.php last.
   */
  private static final List<PhpHelperScriptProvider.PhpHelpersScript> SCRIPTS =
      ContainerUtil.append(PRINTERS, new PhpHelperScriptProvider.PhpHelpersScript("codeception.php", CodeceptionUtil.class));

  @Override
  public Collection<PhpHelperScriptProvider.PhpHelpersScript> getHelperScripts() {
    // Returns the same shared list on every call rather than a new one.
    return SCRIPTS;
  }
}
