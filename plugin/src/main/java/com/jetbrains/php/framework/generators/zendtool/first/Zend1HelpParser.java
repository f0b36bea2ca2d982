/*
 * Fills Zend 1 commands with help text and parameter defaults by running the zf tool and scanning
 * its output for lines that start with "zf ". The general --help output is read first. Each
 * command still unmatched then triggers a narrower help call, and matched commands are dropped
 * from a working copy of the list. If a narrower call still lacks the command's line, an
 * ExecutionException names the command and the call that was run. Progress checks between steps
 * allow cancellation.
 */
package com.jetbrains.php.framework.generators.zendtool.first;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.jetbrains.php.FrameworkBundle;
import com.jetbrains.php.framework.FrameworkUtils;
import com.jetbrains.php.framework.data.FrameworkCommand;
import com.jetbrains.php.framework.data.FrameworkDescription;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public final class Zend1HelpParser {

  private Zend1HelpParser() {
  }

  static void fillWithDefaultValueAndHelp(final List<? extends Zend1Command> commands,
                                          final String path,
                                          final @Nullable Project project,
                                          final FrameworkDescription zendFramework,
                                          final ProgressIndicator pi) throws ExecutionException {
    final String[] mainHelp = FrameworkUtils.executeCommandWithFullOutput(new String[]{path, "--help"},
                                                                          null, project, true, true, false, !SystemInfo.isWindows).getOutputToParseArray();
    FrameworkUtils.checkProgress(pi);
    // Copying means removals never touch the caller's list, while the command objects themselves
    // are updated in place.
    final List<Zend1Command> unhandledCommands = new ArrayList<>(commands);
    readLinesIntoCommands(mainHelp, unhandledCommands);
    while (!unhandledCommands.isEmpty()) {
      FrameworkUtils.checkProgress(pi);
      //if we ever get into loop - failure will be thrown
      final Zend1Command command = unhandledCommands.get(0);
      final String[] helpCommandText = getHelpCommand(command, path);
      final String[] specialtyHelp =
        FrameworkUtils.executeCommandWithFullOutput(helpCommandText, null, project, true, true, false, !SystemInfo.isWindows)
          .getOutputToParseArray();
      readLinesIntoCommands(specialtyHelp, unhandledCommands);
      // contains uses Zend1Command.equals, which compares basic text only.
      if (unhandledCommands.contains(command)) {
        final StringBuilder stringBuilder = new StringBuilder();
        // Rebuilds the command that was run, space-separated, for the error message.
        for (String s : helpCommandText) {
          if (!stringBuilder.isEmpty()) stringBuilder.append(" ");
          stringBuilder.append(s);
        }
        throw new ExecutionException(FrameworkBundle.message("framework.zend.help.parser.failed.to.find.help.for.0.in.1.output",
                                                             command.getBasicText(), stringBuilder.toString()));
      }
    }
  }

  private static String[] getHelpCommand(final Zend1Command command, final String path) {
    // Without a specialty this runs "<path> <basic text> ?". With one, it asks for all of the
    // provider's specialties, e.g. "<path> create project.?", whose output can also resolve
    // sibling commands.
    if (command.getSpecialty() == null) {
      return new String[]{path, command.getBasicText(), "?"};
    }
    return new String[]{path, command.getAction(), command.getProvider() + ".?"};
  }

  private static void readLinesIntoCommands(final String[] mainHelp, final List<Zend1Command> unhandledCommands) {
    for (@NonNls String helpLine : mainHelp) {
      helpLine = helpLine.trim();
      // Lines are trimmed and the "zf " prefix is cut. Example: "  zf create project path" is
      // compared as "create project path".
      if (helpLine.startsWith("zf ")) {
        helpLine = helpLine.substring(3);
        for (Iterator<Zend1Command> iterator = unhandledCommands.iterator(); iterator.hasNext(); ) {
          Zend1Command command = iterator.next();
          // Prefix match: the first unhandled command whose basic text starts the line wins. The
          // break keeps one line from resolving more than one command.
          if (helpLine.startsWith(command.getBasicText())) {
            readParameterDefaultValues(helpLine, command);
            command.setHelp(helpLine);
            iterator.remove();
            break;
          }
        }
      }
    }
  }

  private static void readParameterDefaultValues(final String helpLine, final Zend1Command command) {
    for (FrameworkCommand.Parameter parameter : command.getParameters()) {
      final int parameterIndex = helpLine.indexOf(parameter.getName());
      final int firstBracketIndex = parameterIndex + parameter.getName().length();
      // A bracket right after the parameter name marks a default, read from after "[=" up to the
      // next "]". Example: in "create project path[=.]", parameter "path" gets the default ".".
      if (firstBracketIndex < helpLine.length() && '[' == helpLine.charAt(firstBracketIndex)) {
        //this parameter has default value
        // +2 skips the leading '[='
        final String defaultValue = helpLine.substring(firstBracketIndex + 2, helpLine.indexOf(']', firstBracketIndex));
        parameter.setDefaultValue(defaultValue);
      }
    }
  }
}
