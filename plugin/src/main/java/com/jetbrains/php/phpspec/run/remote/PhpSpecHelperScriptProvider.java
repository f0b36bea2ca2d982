package com.jetbrains.php.phpspec.run.remote;

import com.jetbrains.php.phpspec.run.PhpSpecRunConfigurationHandler;
import com.jetbrains.php.remote.PhpHelperScriptProvider;

import java.util.Collection;
import java.util.List;

/**
 * Puts the PhpSpec runner among the helper scripts on the interpreter side, where a run on a remote interpreter finds it.
 */
public class PhpSpecHelperScriptProvider extends PhpHelperScriptProvider {
  private static final List<PhpHelpersScript> SCRIPTS = List.of(new PhpHelpersScript("phpspec.php", PhpSpecRunConfigurationHandler.class));

  @Override
  public Collection<PhpHelpersScript> getHelperScripts() {
    return SCRIPTS;
  }
}
