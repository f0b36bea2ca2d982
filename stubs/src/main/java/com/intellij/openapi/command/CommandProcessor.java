// Stand-in for the IDE platform's CommandProcessor: runs a named, undoable command (here: runs it at once, keeps no undo);
// what the command inserted into the PSI is reformatted when it ends.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;

public class CommandProcessor {
  private static final CommandProcessor INSTANCE = new CommandProcessor();

  public static CommandProcessor getInstance() {
    return INSTANCE;
  }

  public void executeCommand(Project project, Runnable command, String name, Object groupId) {
    PostprocessReformattingAspect aspect = PostprocessReformattingAspect.getInstance(project);
    aspect.commandStarted();
    try {
      command.run();
    }
    finally {
      aspect.commandFinished();
    }
  }
}
