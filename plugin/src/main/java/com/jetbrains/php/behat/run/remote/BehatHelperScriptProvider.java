package com.jetbrains.php.behat.run.remote;

import com.jetbrains.php.behat.BehatUtil;
import com.jetbrains.php.behat.run.BehatRunConfigurationHandler;
import com.jetbrains.php.remote.PhpHelperScriptProvider;

import java.util.Collection;
import java.util.List;

/**
 * Puts the Behat runner among the helper scripts on the interpreter side, where a run on a remote interpreter finds it.
 */
public class BehatHelperScriptProvider extends PhpHelperScriptProvider {
  private static final List<PhpHelpersScript> SCRIPTS =
    List.of(new PhpHelpersScript(BehatUtil.BEHAT_HELPER_SCRIPT_NAME, BehatRunConfigurationHandler.class));

  @Override
  public Collection<PhpHelpersScript> getHelperScripts() {
    return SCRIPTS;
  }
}
