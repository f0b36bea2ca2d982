// Stand-in for the IDE's performance-testing CreateCommand: makes a command from its script line.
package com.jetbrains.performancePlugin;

import com.jetbrains.performancePlugin.commands.AbstractCommand;

@FunctionalInterface
public interface CreateCommand {
  AbstractCommand invoke(String text, int line);
}
