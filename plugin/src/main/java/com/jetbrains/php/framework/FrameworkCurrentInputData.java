package com.jetbrains.php.framework;

import com.jetbrains.php.framework.data.FrameworkCommand;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the text typed so far says about the known commands: which commands it already names (the
 * text starts with their aliased basic text, or is that text without its last space) and which it
 * may still grow into (their aliased basic text starts with the text).
 */
public final class FrameworkCurrentInputData {
  private final List<FrameworkCommand> myMatchedCommands;
  private final List<FrameworkCommand> myStartedCommands;

  private FrameworkCurrentInputData(List<FrameworkCommand> matchedCommands, List<FrameworkCommand> startedCommands) {
    myMatchedCommands = matchedCommands;
    myStartedCommands = startedCommands;
  }

  @NotNull
  public static FrameworkCurrentInputData countInputData(@NotNull String text, @NotNull List<FrameworkCommand> commands) {
    final List<FrameworkCommand> matched = new ArrayList<>();
    final List<FrameworkCommand> started = new ArrayList<>();
    for (FrameworkCommand command : commands) {
      final String basicText = command.getAliasedBasicText();
      if (text.startsWith(basicText) || basicText.equals(text + " ")) {
        matched.add(command);
      }
      else if (basicText.startsWith(text)) {
        started.add(command);
      }
    }
    return new FrameworkCurrentInputData(matched, started);
  }

  /**
   * The command with the longest aliased basic text among the named commands (when matched) and
   * the commands the text may grow into (when started); null when there is none. The longest one
   * wins, so "zf create project.x" is not taken for "zf create project".
   */
  @Nullable
  public FrameworkCommand findCommand(boolean matched, boolean started) {
    FrameworkCommand result = null;
    if (matched) result = longest(myMatchedCommands, result);
    if (started) result = longest(myStartedCommands, result);
    return result;
  }

  private static FrameworkCommand longest(List<FrameworkCommand> commands, @Nullable FrameworkCommand best) {
    for (FrameworkCommand command : commands) {
      if (best == null || command.getAliasedBasicText().length() > best.getAliasedBasicText().length()) {
        best = command;
      }
    }
    return best;
  }
}
