/*
 * Builds a command-line tool description for a Drush executable and fills it with commands by
 * running that executable's JSON listing. getFrameworkCommands runs the listing and checks for
 * cancellation. It then passes the output to parseCommands together with a fresh description from
 * getDrushFrameworkDescription, so every parsed command is bound to that one description.
 * parseCommands skips malformed or unexpected JSON instead of failing, and getFrameworkCommands
 * turns an empty result into a parse exception carrying the command and its output.
 */
package com.jetbrains.php.drupal.clt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.jetbrains.php.drupal.DrupalBundle;
import com.jetbrains.php.framework.FrameworkUtils;
import com.jetbrains.php.framework.data.FrameworkCommand;
import com.jetbrains.php.framework.data.FrameworkDescription;
import com.jetbrains.php.framework.generators.FrameworkDescriptionProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Drush as a command-line tool: its description, and its commands as "drush list --format=json" (the console's JSON
 * listing: a "commands" array of objects with "name" and "description") gives them.
 */
final class DrushUtils {
  private DrushUtils() {
  }

  static @NotNull FrameworkDescription getDrushFrameworkDescription(@NotNull String path) {
    // A path with spaces is quoted, so the invoke text stays one token (parseUserData unquotes it).
    String invokeText = path.contains(" ") ? "\"" + path + "\"" : path;
    // The description name joins the provider's framework name and the current formatted date with
    // an underscore; the alias is "drush", and the id is the Drush framework id.
    return new FrameworkDescription(DrushDescriptionProvider.FRAMEWORK_NAME + "_" + FrameworkUtils.getCurrentFormattedDate(), invokeText,
                                    "drush", null, true, DrushDescriptionProvider.DRUSH_FRAMEWORK_ID, null);
  }

  /**
   * Callers get either a non-empty list or an exception, never an empty list.
   */
  static @NotNull List<FrameworkCommand> getFrameworkCommands(@NotNull String path, @NotNull ProgressIndicator pi)
    throws ExecutionException, FrameworkDescriptionProvider.FrameworkParseException {
    // The path goes in unquoted as the first element; the quoting above applies only to the
    // description's invoke text.
    String[] command = {path, "list", "--format=json"};
    String output = FrameworkUtils.executeCommandWithFullOutput(command, null, true, false).getDescriptiveOutput();
    // Checking after the possibly long run lets a cancelled search stop before parsing.
    FrameworkUtils.checkProgress(pi);
    List<FrameworkCommand> commands = parseCommands(output, getDrushFrameworkDescription(path));
    // An empty list covers both unparsable output and a listing with no usable commands, so both
    // end in the same exception.
    if (commands.isEmpty()) {
      throw new FrameworkDescriptionProvider.FrameworkParseException(command, output, DrupalBundle.message("drush.no.commands.found"));
    }
    return commands;
  }

  /** The commands of the JSON listing; output that is no such listing gives none. */
  static @NotNull List<FrameworkCommand> parseCommands(@NotNull String json, @NotNull FrameworkDescription framework) {
    JsonElement root;
    try {
      root = JsonParser.parseString(json);
    }
    catch (JsonParseException e) {
      return Collections.emptyList();
    }
    // A root that is not an object, or an object without "commands", yields null and so no
    // commands.
    JsonElement commands = root.isJsonObject() ? root.getAsJsonObject().get("commands") : null;
    // The pattern binds only a real JSON array; a JSON null or an object under "commands" also
    // gives an empty list.
    if (!(commands instanceof JsonArray array)) return Collections.emptyList();
    List<FrameworkCommand> result = new ArrayList<>();
    for (JsonElement element : array) {
      // Entries that are not objects, or whose name is missing, JSON null or structured, are
      // skipped rather than failing the whole listing.
      JsonElement name = element instanceof JsonObject object ? object.get("name") : null;
      if (name == null || !name.isJsonPrimitive()) continue;
      // The name check above already proved the element is an object, so this cast cannot fail.
      JsonObject object = element.getAsJsonObject();
      JsonElement description = object.get("description");
      // A number or boolean description is taken in its string form; a missing, null or structured
      // one leaves the help null.
      String help = description != null && description.isJsonPrimitive() ? description.getAsString() : null;
      List<FrameworkCommand.Parameter> parameters = new ArrayList<>();
      boolean infinite = false;
      JsonElement definition = object.get("definition");
      // Arguments are read only when both definition and definition.arguments are objects; any
      // other shape leaves the command without parameters.
      JsonElement arguments = definition instanceof JsonObject definitionObject ? definitionObject.get("arguments") : null;
      if (arguments instanceof JsonObject argumentsObject) {
        // Each argument in its order; an optional one keeps its default ("null" where it has none), an array one takes any number.
        for (Map.Entry<String, JsonElement> argument : argumentsObject.entrySet()) {
          // A non-object argument value is treated as an empty object, so it becomes an optional
          // parameter with the "null" default.
          JsonObject data = argument.getValue() instanceof JsonObject o ? o : new JsonObject();
          boolean required = data.get("is_required") != null && data.get("is_required").getAsBoolean();
          JsonElement defaultValue = data.get("default");
          // For example, "default":"x" gives x, "default":["a"] gives ["a"] through toString, and
          // a required argument gets no default, so it counts toward FrameworkCommand's minimum
          // parameter number.
          parameters.add(new FrameworkCommand.Parameter(argument.getKey(), required ? null
                                                                           : defaultValue == null || defaultValue.isJsonNull() ? "null"
                                                                           : defaultValue.isJsonPrimitive() ? defaultValue.getAsString()
                                                                           : defaultValue.toString()));
          // A single array argument anywhere marks the whole command as taking any number of
          // parameters; the flag is or-ed, so later arguments cannot clear it.
          infinite |= data.get("is_array") != null && data.get("is_array").getAsBoolean();
        }
      }
      // Options before parameters are not read from the listing, so each Drush command gets an
      // empty list.
      result.add(new FrameworkCommand(name.getAsString(), parameters, infinite, help, Collections.emptyList(), framework));
    }
    return result;
  }
}
