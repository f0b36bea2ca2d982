/*
 * Runs WP-CLI's "cli cmd-dump" command and turns its JSON output into FrameworkCommand objects
 * tied to a WP-CLI FrameworkDescription. getFrameworkCommands builds the description from the path
 * array, runs the dump, checks progress, and then hands the output to parseCommandsJson. JSON
 * syntax errors and an empty command list both end as a FrameworkParseException that carries the
 * command line and the raw output. The path array holds an executable, optionally followed by a
 * second element that is appended to the invocation.
 */
package com.jetbrains.php.wordpress.clt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ScriptRunnerUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.framework.FrameworkUtils;
import com.jetbrains.php.framework.data.FrameworkCommand;
import com.jetbrains.php.framework.data.FrameworkDescription;
import com.jetbrains.php.framework.generators.FrameworkDescriptionProvider;
import com.jetbrains.php.wordpress.WPBundle;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public final class WPCliUtils {
  private static final Logger LOG = Logger.getInstance(WPCliUtils.class);

  private WPCliUtils() {
  }

  /**
   * The external process runs before the progress check, so a cancellation made during the run is
   * noticed before any parsing starts.
   */
  static List<FrameworkCommand> getFrameworkCommands(String[] wpCliPath, @Nullable Project project, @NotNull ProgressIndicator pi)
    throws ExecutionException, FrameworkDescriptionProvider.FrameworkParseException {
    FrameworkDescription wpCliFramework = getWPCliFrameworkDescription(wpCliPath);

    var commandsOutput = getCommandsDescription(wpCliPath, project);
    FrameworkUtils.checkProgress(pi);

    String descriptiveOutput = commandsOutput.getDescriptiveOutput();
    List<FrameworkCommand> commands;
    try {
      commands = parseCommandsJson(descriptiveOutput, wpCliFramework);
    }
    catch (JsonSyntaxException e) {
      // The raw output is logged together with the exception, so the text that failed to parse can
      // be seen.
      LOG.warn(descriptiveOutput, e);
      throw new FrameworkDescriptionProvider.FrameworkParseException(
        getDescriptionCommand(wpCliPath),
        descriptiveOutput,
        WPBundle.message("wp.cli.failed.to.parse.output.0", e.getMessage())
      );
    }
    // An empty list is treated as a failure rather than a result, for example when the root object
    // has no array under "subcommands".
    if (commands.isEmpty()) {
      throw new FrameworkDescriptionProvider.FrameworkParseException(
        getDescriptionCommand(wpCliPath), descriptiveOutput, WPBundle.message("wp.cli.no.commands.found")
      );
    }
    return commands;
  }

  /**
   * Each element of the root's "subcommands" array becomes a WPCommand with a null parent. Each
   * WPCommand's transform may add several FrameworkCommands, and all of them are appended in array
   * order.
   */
  static List<FrameworkCommand> parseCommandsJson(String json, @NotNull FrameworkDescription framework) {
    JsonParser parser = new JsonParser();
    JsonElement element = parser.parse(json);
    // Output such as "[]" or a bare string is valid JSON but not an object; it is rethrown as
    // JsonSyntaxException so that getFrameworkCommands reports it the same way as malformed text.
    if (!(element instanceof final JsonObject object)) {
      throw new JsonSyntaxException("Parsed element is not an object.");
    }
    List<WPCommand> commands = new ArrayList<>();
    // A root object without "subcommands" makes get return null; it then yields no commands, and
    // the caller reports that as a parse failure.
    final JsonElement subcommands = object.get("subcommands");
    if (subcommands != null && subcommands.isJsonArray()) {
      final JsonArray subcommandsArray = subcommands.getAsJsonArray();
      for (JsonElement commandElement : subcommandsArray) {
        final WPCommand command = WPCommand.parseCommand(commandElement, null);
        commands.add(command);
      }
    }
    final List<FrameworkCommand> result = new ArrayList<>();
    for (WPCommand command : commands) {
      result.addAll(command.transform(framework));
    }
    return result;
  }

  /**
   * With failFast the missing-key case and the non-primitive case throw different messages;
   * without it both return "". For example, {"name":{"a":1}} with failFast false gives "", and a
   * numeric primitive 5 gives "5".
   */
  static String getPrimitiveString(JsonObject source, String name, boolean failFast) {
    JsonElement element = source.get(name);
    if (element == null || !element.isJsonPrimitive()) {
      if (failFast) {
        if (element == null) {
          throw new JsonSyntaxException("Failed to find element " + name + " in " + source);
        }
        else {
          throw new JsonSyntaxException("Failed element " + name + " is not primitive in " + source);
        }
      }

      return "";
    }
    return element.getAsString();
  }

  private static ScriptRunnerUtil.ScriptOutput getCommandsDescription(String[] wpCliPath, @Nullable Project project)
    throws ExecutionException {
    return FrameworkUtils.executeCommandWithFullOutput(getDescriptionCommand(wpCliPath), null, project, true, false, false, false);
  }

  /**
   * Builds the dump command from at most the first two path elements. For example, {"wp"} gives
   * {"wp","cli","cmd-dump"} and {"php","/opt/wp-cli.phar"} gives
   * {"php","/opt/wp-cli.phar","cli","cmd-dump"}; any elements after the second are ignored.
   */
  private static @NonNls String[] getDescriptionCommand(String[] wpCliPath) {
    String[] commandParts;
    switch (wpCliPath.length) {
      case 0  -> commandParts = new String[]{"", "cli", "cmd-dump"};
      case 1  -> commandParts = new String[]{wpCliPath[0], "cli", "cmd-dump"};
      default -> commandParts = new String[]{wpCliPath[0], wpCliPath[1], "cli", "cmd-dump"};
    }
    return commandParts;
  }

  /**
   * Quotes each part that contains a space, so {"php","/a b/wp.phar"} becomes the invocation text:
   * php "/a b/wp.phar". The "wp" alias is set here, and the id gets the current formatted date as
   * a suffix.
   */
  static @NonNls FrameworkDescription getWPCliFrameworkDescription(@NonNls String[] wpCliPath) {
    String invokeText = wpCliPath[0];
    if (invokeText != null && invokeText.contains(" ")) {
      invokeText = "\"" + invokeText + "\"";
    }
    if (wpCliPath.length > 1) {
      String pharPath = wpCliPath[1];
      if (pharPath.contains(" ")) {
        pharPath = "\"" + pharPath + "\"";
      }
      invokeText += " " + pharPath;
    }
    return new FrameworkDescription("WP-CLI_" + FrameworkUtils.getCurrentFormattedDate(), invokeText, "wp", null, true, "org.wp-cli", null);
  }
}
