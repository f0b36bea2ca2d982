/*
 * Checks the WP-CLI support. parseCommandsJson turns the JSON command tree that wp-cli prints into
 * leaf commands, each starting with the invocation from getFrameworkDescription. It rejects input
 * that is not an object and leaves without a synopsis. parseUserData splits a description back
 * into the strings it was made from.
 */
package com.jetbrains.php.wordpress.clt;

import com.google.gson.JsonSyntaxException;
import com.jetbrains.php.framework.data.FrameworkCommand;
import com.jetbrains.php.framework.data.FrameworkConfigurationDescription;
import com.jetbrains.php.framework.data.FrameworkDescription;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class WPDescriptionProviderTest {
  private final WPDescriptionProvider myProvider = new WPDescriptionProvider();

  @Test
  void commandDumpBecomesLeafCommandsWithParameters() {
    FrameworkDescription framework = myProvider.getFrameworkDescription(new String[]{"/opt/wp"});
    // The tree is wp, then plugin, then install and get. Only the leaves become commands, each
    // named by its path below the root.
    List<FrameworkCommand> commands = WPCliUtils.parseCommandsJson(
      "{\"name\":\"wp\",\"subcommands\":[{\"name\":\"plugin\",\"subcommands\":[" +
      "{\"name\":\"install\",\"synopsis\":\"[--activate] <plugin>...\"}," +
      "{\"name\":\"get\",\"synopsis\":\"[<field>] <plugin>\"}]}]}", framework);
    // The root name wp is replaced by the /opt/wp invocation; the text is trimmed before
    // comparing.
    assertEquals(List.of("/opt/wp plugin install", "/opt/wp plugin get"),
                 commands.stream().map(FrameworkCommand::getInvocationBasicText).map(String::trim).toList());
    // "<plugin>..." in the synopsis makes the parameter list unbounded.
    assertTrue(commands.get(0).hasInfiniteParameters());
    // Required parameters come before optional ones; options (--x) are not parameters.
    assertEquals(List.of("plugin", "field"), commands.get(1).getParameters().stream().map(FrameworkCommand.Parameter::getName).toList());
  }

  @Test
  void outputThatIsNoObjectOrLeafWithoutSynopsisIsAParseError() {
    FrameworkDescription framework = myProvider.getFrameworkDescription(new String[]{"wp"});
    // A top-level array is rejected, and so is a leaf, cache, that has no synopsis.
    assertThrows(JsonSyntaxException.class, () -> WPCliUtils.parseCommandsJson("[1]", framework));
    assertThrows(JsonSyntaxException.class,
                 () -> WPCliUtils.parseCommandsJson("{\"subcommands\":[{\"name\":\"cache\"}]}", framework));
  }

  @Test
  void pharInvokeTextSplitsBackIntoInterpreterAndPhar() {
    // The phar path contains a space, so the split must not happen at spaces inside it.
    FrameworkDescription framework = myProvider.getFrameworkDescription(new String[]{"/usr/bin/php", "/my tools/wp-cli.phar"});
    String[] userData = myProvider.parseUserData(new FrameworkConfigurationDescription(framework, List.of()));
    assertArrayEquals(new String[]{"/usr/bin/php", "/my tools/wp-cli.phar"}, userData);
  }
}
