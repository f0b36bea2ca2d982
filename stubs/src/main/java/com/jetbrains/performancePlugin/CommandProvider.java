// Stand-in for the IDE's performance-testing CommandProvider: the script commands a plug-in adds, by name.
package com.jetbrains.performancePlugin;

import java.util.Map;

public interface CommandProvider {
  Map<String, CreateCommand> getCommands();
}
