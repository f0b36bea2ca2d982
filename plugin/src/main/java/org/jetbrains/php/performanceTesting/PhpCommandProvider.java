/*
 * Registers two PHP extract-method commands with the performance plugin, mapping each script
 * command name to the constructor that creates it.
 */
package org.jetbrains.php.performanceTesting;

import com.jetbrains.performancePlugin.CommandProvider;
import com.jetbrains.performancePlugin.CreateCommand;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * @see CommandProvider
 */
public class PhpCommandProvider implements CommandProvider {
  @NotNull
  @Override
  public Map<String, CreateCommand> getCommands() {
    // Map.of returns an immutable map and throws on duplicate keys.
    return Map.of(
      "%phpExtractMethod", PhpExtractMethodCommand::new,
      "%phpExtractMethodTest", PhpExtractMethodTestCommand::new
    );
  }
}
