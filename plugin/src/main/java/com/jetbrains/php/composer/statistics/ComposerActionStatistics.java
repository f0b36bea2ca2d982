/*
 * Records usage statistics for a Composer action. Each report sends an "action_from_place" event.
 * When a command is attached, it also sends an event naming the dash-prefixed options used,
 * suffixed ".default" when they match the command's default options. Every event goes to
 * UsageTrigger and to the project's FUSProjectUsageTrigger under a collector class.
 */
package com.jetbrains.php.composer.statistics;

import com.intellij.internal.statistic.UsageTrigger;
import com.intellij.internal.statistic.service.fus.collectors.FUSProjectUsageTrigger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.composer.actions.ComposerOptionsManager;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerActionStatistics {
  @NotNull private final String action;
  @NotNull private final String place;
  @Nullable private final String commandLineOptions;
  @Nullable private final ComposerOptionsManager.Command command;
  /**
   * Set at the end of report; the assert there rejects a second report when assertions are
   * enabled.
   */
  private boolean isReported;


  public static ComposerActionStatistics create(@NotNull String action,
                                                @NotNull String place,
                                                @NotNull ComposerOptionsManager.Command command,
                                                @Nullable String commandLineOptions) {
    return new ComposerActionStatistics(action, place, command, commandLineOptions);
  }

  /**
   * With no command, report sends only the action/place event.
   */
  public static ComposerActionStatistics createWithoutOptions(@NotNull String action,
                                                              @NotNull String place) {
    return new ComposerActionStatistics(action, place, null, null);
  }

  private ComposerActionStatistics(@NotNull String action,
                                   @NotNull String place,
                                   @Nullable ComposerOptionsManager.Command command,
                                   @Nullable String commandLineOptions) {
    this.action = action;
    this.place = place;
    this.commandLineOptions = commandLineOptions;
    this.command = command;
  }

  public void report(@NotNull Project project) {
    assert !isReported;
    reportAction(action, place, project);
    if (command != null) {
      // Both lists come back filtered and sorted, so the default comparison ignores option order.
      List<String> options = parse(commandLineOptions);
      List<String> defaultOptions = parse(command.getDefaultValue());
      StringBuilder builder = new StringBuilder();
      builder.append(action).append("_with");
      for (String option : options) {
        if (option.startsWith("-")) {
          // For example, action "install" with options "--prefer-dist --no-dev" gives
          // "install_with_--no-dev_--prefer-dist".
          builder.append("_").append(adapt(option));
        }
      }
      // Empty options and an empty default both parse to empty lists, so they count as default.
      if (options.equals(defaultOptions)) {
        builder.append(".default");
      }
      final String feature = builder.toString();
      UsageTrigger.trigger(feature);
      FUSProjectUsageTrigger.getInstance(project).trigger(ComposerCommandOptionsUsageCollector.class, feature);
    }
    isReported = true;
  }

  /**
   * Keeps the leading run of dashes, letters and digits, so "--optimize-autoloader=true" becomes
   * "--optimize-autoloader"; a first character outside that set yields "Unknown".
   */
  private static String adapt(String option) {
    // It's not perfect but seems to be safe enough.
    int i = 0;
    for (; i < option.length(); i++) {
      char c = option.charAt(i);
      if (c != '-' && !Character.isLetterOrDigit(c)) {
        break;
      }
    }
    if (i == 0) return "Unknown";
    return option.substring(0, i);
  }

  private static List<String> parse(@Nullable String options) {
    if (StringUtil.isEmptyOrSpaces(options)) return Collections.emptyList();
    // Quoted parts stay in one token; tokens without a leading dash, such as option values, are
    // then dropped.
    final List<String> strings = StringUtil.splitHonorQuotes(options, ' ');
    strings.removeIf(option -> !option.startsWith("-"));
    Collections.sort(strings);
    return strings;
  }


  public static void reportAction(@NotNull String action, @NotNull String place, @NotNull Project project) {
    // For example, action "install" and place "menu" give "install_from_menu".
    final String actionStat = action + "_from_" + place;
    UsageTrigger.trigger(actionStat);
    FUSProjectUsageTrigger.getInstance(project).trigger(ComposerActionUsageCollector.class, actionStat);
  }
}
