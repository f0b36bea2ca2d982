/*
 * Parses one node of WP-CLI's cmd-dump JSON into a tree of commands and turns its leaves into
 * FrameworkCommands. parseCommand recurses through "subcommands", giving each child a reference to
 * its parent, so getFullName can join names along the chain. transform walks the tree and emits
 * one FrameworkCommand per leaf. The parameters come from the leaf's synopsis, and an HTML help
 * text is built from its name, synopsis and descriptions.
 */
package com.jetbrains.php.wordpress.clt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.framework.data.FrameworkCommand;
import com.jetbrains.php.framework.data.FrameworkDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WPCommand {
  @NonNls public static final String NAME_ELEMENT = "name";
  @NonNls public static final String DESCRIPTION_ELEMENT = "description";
  @NonNls public static final String LONG_DESCRIPTION_ELEMENT = "longdesc";
  @NonNls private static final String SYNOPSIS_ELEMENT = "synopsis";
  @NonNls public static final String SUBCOMMANDS_ELEMENT = "subcommands";

  private final String name;
  @NlsSafe private final String description;
  @NlsSafe private final String longdesc;
  @NlsSafe private final String synopsis;
  /**
   * Not final because it is assigned after construction: each child needs the finished parent
   * object as its parent reference. parseCommand always sets it, using an empty list for a node
   * without subcommands, so transform never sees null.
   */
  private List<WPCommand> subcommands;
  private final @Nullable WPCommand parent;

  private WPCommand(String name, String description, String longdesc, String synopsis, @Nullable WPCommand parent) {
    this.name = name;
    this.description = description;
    this.longdesc = longdesc;
    this.synopsis = synopsis;
    this.parent = parent;
  }

  public void setSubcommands(List<WPCommand> subcommands) {
    this.subcommands = subcommands;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Only "name" is always required. "synopsis" is required only when the node has no "subcommands"
   * key, while "description" and "longdesc" default to "". A "subcommands" value that is present
   * but is not an array throws JsonSyntaxException.
   */
  static WPCommand parseCommand(JsonElement commandElement, @Nullable WPCommand parent) {
    if (!commandElement.isJsonObject()) {
      throw new JsonSyntaxException("Command is not an object: " + commandElement);
    }
    JsonObject command = commandElement.getAsJsonObject();
    String name = WPCliUtils.getPrimitiveString(command, NAME_ELEMENT, true);
    String description = WPCliUtils.getPrimitiveString(command, DESCRIPTION_ELEMENT, false);
    String longdesc = WPCliUtils.getPrimitiveString(command, LONG_DESCRIPTION_ELEMENT, false);
    JsonElement subcommandsObject = command.get(SUBCOMMANDS_ELEMENT);
    // Nodes with a subcommands key may omit the synopsis, so it falls back to "". Such a node
    // still becomes a leaf in transform if its array is empty, and it then has no parameters.
    String synopsis = WPCliUtils.getPrimitiveString(command, SYNOPSIS_ELEMENT, subcommandsObject == null);
    WPCommand result = new WPCommand(name, description, longdesc, synopsis, parent);
    List<WPCommand> subCommands;
    if (subcommandsObject != null) {
      if (!subcommandsObject.isJsonArray()) {
        throw new JsonSyntaxException("subcommands is not an array in: " + commandElement);
      }
      subCommands = new ArrayList<>();
      JsonArray leafCommandsArray = subcommandsObject.getAsJsonArray();
      for (JsonElement element : leafCommandsArray) {
        WPCommand subCommand = parseCommand(element, result);
        subCommands.add(subCommand);
      }
    } else {
      subCommands = Collections.emptyList();
    }
    result.setSubcommands(subCommands);
    return result;
  }

  /**
   * Recurses until it reaches nodes with no subcommands and concatenates their results. A group
   * node therefore contributes only its leaves, never a command of its own.
   */
  public @NotNull List<FrameworkCommand> transform(FrameworkDescription framework) {
    if (subcommands.isEmpty()) {
      return transformLeafCommand(framework);
    } else {
      List<FrameworkCommand> result = new ArrayList<>(subcommands.size());

      for (WPCommand subcommand : subcommands) {
        result.addAll(subcommand.transform(framework));
      }
      return result;
    }
  }

  /**
   * Joins names from the root downward with single spaces. For example, child "flush" under parent
   * "cache" gives "cache flush".
   */
  private @NlsSafe String getFullName() {
    if (parent == null) {
      return name;
    } else {
      return parent.getFullName() + " " + name;
    }
  }

  private @NotNull List<FrameworkCommand> transformLeafCommand(FrameworkDescription frameworkDescription) {
    String commandName = getFullName();
    boolean infiniteParams = false;
    String patchedSynopsis = synopsis;
    if (patchedSynopsis.endsWith("...")) {
      patchedSynopsis = patchedSynopsis.substring(0, patchedSynopsis.length() - "...".length());
      infiniteParams = true;
    }
    patchedSynopsis = patchedSynopsis.trim();
    List<FrameworkCommand.Parameter> parameters = parseLeafParameters(patchedSynopsis);
    return Collections.singletonList(
      new FrameworkCommand(commandName, parameters, infiniteParams, createLeafHelp(), Collections.emptyList(), frameworkDescription));
  }

  /**
   * The help is the bold full name, followed by the unmodified synopsis, then the short and long
   * descriptions, each separated by line breaks.
   */
  private String createLeafHelp() {
    HtmlBuilder builder = new HtmlBuilder();
    builder
      .append(HtmlChunk.text(getFullName()).bold())
      .append(" ")
      .append(synopsis)
      .br()
      .br()
      .append(description)
      .br()
      .append(longdesc)
      .br();
    return builder.toString();
  }

  private static @NotNull List<FrameworkCommand.Parameter> parseLeafParameters(String synopsis) {

    List<String> parts = StringUtil.split(synopsis, " ");
    List<FrameworkCommand.Parameter> params = new ArrayList<>(parts.size());
    List<FrameworkCommand.Parameter> optionalParams = new ArrayList<>(parts.size());
    for (String part : parts) {
      if (part.isEmpty()) {
        continue;
      }
      boolean optional = false;
      if (part.startsWith("[") && part.endsWith("]")) {
        optional = true;
        part = part.substring(1, part.length() - 1);
      }
      if (part.startsWith("<") && part.endsWith(">")) {
        part = part.substring(1, part.length() - 1);
      }
      if (part.startsWith("--")) {
        // named parameters are skipped
        continue;
      }
      FrameworkCommand.Parameter parameter = new FrameworkCommand.Parameter(part, optional ? "null" : null);
      if (parameter.hasDefaultValue()) {
        optionalParams.add(parameter);
      } else {
        params.add(parameter);
      }
    }
    // Required parameters are placed before all optional ones, whatever their order in the
    // synopsis.
    params.addAll(optionalParams);
    return params;
  }
}
