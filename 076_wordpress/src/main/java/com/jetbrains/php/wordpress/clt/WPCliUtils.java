/*
 * Builds the list of WP-CLI commands the IDE can offer by running the configured WP-CLI with "cli
 * cmd-dump" and parsing the JSON it prints. getFrameworkCommands first builds a
 * FrameworkDescription from the same path array, then runs the dump command and hands the output
 * to parseCommandsJson. parseCommandsJson delegates each JSON command to WPCommand and flattens
 * the resulting tree. getPrimitiveString is the shared field reader that WPCommand uses while
 * walking that JSON. Malformed JSON and an empty command list both surface to callers as
 * FrameworkParseException, carrying the executed command and its raw output.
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

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class WPCliUtils {

  private static final Logger LOG = Logger.getInstance(WPCliUtils.class);

  private WPCliUtils() {}

  /**
   * The order matters: the description is built before the process runs, and parsing happens only
   * after the progress check. Any JsonSyntaxException is converted, so callers only need to handle
   * ExecutionException and FrameworkParseException.
   */
  static List<FrameworkCommand> getFrameworkCommands(String[] wpCliPath, @Nullable Project project,
                                                     @NotNull ProgressIndicator pi)
          throws ExecutionException, FrameworkDescriptionProvider.FrameworkParseException {
    FrameworkDescription wpCliFramework = getWPCliFrameworkDescription(wpCliPath);
    ScriptRunnerUtil.ScriptOutput commandsOutput = getCommandsDescription(wpCliPath, project);
    // This check sits after the external process returns and before parsing, so a cancellation
    // requested during the run is noticed before any further work.
    FrameworkUtils.checkProgress(pi);
    String descriptiveOutput = commandsOutput.getDescriptiveOutput();
    List<FrameworkCommand> commands;
    try {
      commands = parseCommandsJson(descriptiveOutput, wpCliFramework);
    } catch (JsonSyntaxException e) {
      LOG.warn(descriptiveOutput, e);
      throw new FrameworkDescriptionProvider.FrameworkParseException(getDescriptionCommand(wpCliPath), descriptiveOutput, WPBundle.message("wp.cli.failed.to.parse.output.0", e.getMessage()));
    }
    // A dump that parses but yields no leaf commands is treated as a failure, the same as
    // unreadable output.
    if (commands.isEmpty()){
      throw new FrameworkDescriptionProvider.FrameworkParseException(getDescriptionCommand(wpCliPath), descriptiveOutput, WPBundle.message("wp.cli.no.commands.found"));
    }
    return commands;
  }

  /**
   * The root must be a JSON object, and only its "subcommands" array is read. Each entry is parsed
   * with a null parent, so full names start at the top-level command names. If that array is
   * missing or is not an array, the method returns an empty list rather than throwing. Each parsed
   * tree is flattened into leaf FrameworkCommands.
   */
  static List<FrameworkCommand> parseCommandsJson(String json, @NotNull FrameworkDescription framework) {
    JsonParser parser = new JsonParser();
    JsonElement element = parser.parse(json);
    if (element instanceof JsonObject) {
      JsonObject object = (JsonObject)element;
      List<WPCommand> commands = new ArrayList<>();
      JsonElement subcommands = object.get(WPCommand.SUBCOMMANDS_ELEMENT);
      if (subcommands != null && subcommands.isJsonArray()) {
        JsonArray subcommandsArray = subcommands.getAsJsonArray();
        for (JsonElement commandElement : subcommandsArray) {
          WPCommand command = WPCommand.parseCommand(commandElement, null);
          commands.add(command);
        }
      }
      List<FrameworkCommand> result = new ArrayList<>();
      for (WPCommand command : commands) {
        result.addAll(command.transform(framework));
      }
      return result;
    } else {
      throw new JsonSyntaxException("Parsed element is not an object.");
    }
  }

  /**
   * Returns the field as a string when it is a JSON primitive. Otherwise the result depends on
   * failFast: with failFast false, a missing or non-primitive field (including JSON null) yields
   * "", and with failFast true it throws JsonSyntaxException, naming the field and quoting the
   * source object.
   */
  static String getPrimitiveString(JsonObject source, String name, boolean failFast) {
    JsonElement element = source.get(name);
    if (element != null && element.isJsonPrimitive()) {
      return element.getAsString();
    }
    if (failFast) {
      if (element == null) {
        throw new JsonSyntaxException("Failed to find element " + name + " in " + source);
      }
      if (!element.isJsonPrimitive()) {
        throw new JsonSyntaxException("Failed element " + name + " is not primitive in " + source);
      }
    }
    return "";
  }

  private static ScriptRunnerUtil.ScriptOutput getCommandsDescription(String[] wpCliPath, @Nullable Project project) throws ExecutionException {
    return FrameworkUtils.executeCommandWithFullOutput(getDescriptionCommand(wpCliPath), null, project, true, false);
  }

  @NonNls
  private static String[] getDescriptionCommand(String[] wpCliPath) {
    // Only the first two path elements are used. For example, {"php", "/opt/wp-cli.phar"} becomes
    // php /opt/wp-cli.phar cli cmd-dump, and a single {"wp"} becomes wp cli cmd-dump.
    return switch (wpCliPath.length) {
      case 0 -> new String[]{"", "cli", "cmd-dump"};
      case 1 -> new String[]{wpCliPath[0], "cli", "cmd-dump"};
      default -> new String[]{wpCliPath[0], wpCliPath[1], "cli", "cmd-dump"};
    };
  }

  @NonNls
  static FrameworkDescription getWPCliFrameworkDescription(@NonNls String[] wpCliPath) {
    // Builds the text that invokes WP-CLI, quoting each part that contains a space. For example,
    // {"php", "/My Tools/wp-cli.phar"} yields php "/My Tools/wp-cli.phar". The description name
    // gets the current formatted date appended to "WP-CLI_".
    String invokeText = wpCliPath[0];
    if (invokeText != null && invokeText.contains(" ")) {
      invokeText = '"' + invokeText + '"';
    }
    if (wpCliPath.length > 1) {
      String pharPath = wpCliPath[1];
      if (pharPath.contains(" ")) {
        pharPath = '"' + pharPath + '"';
      }
      invokeText += " " + pharPath;
    }

    return new FrameworkDescription("WP-CLI_" + FrameworkUtils.getCurrentFormattedDate(),
                                    invokeText,
                                    "wp",
                                    true,
                                    "org.wp-cli",
                                    null);
  }
}
