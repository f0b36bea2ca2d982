// Stand-in for the IDE's performance-testing AbstractCommand: one line of a test script, run against the IDE.
package com.jetbrains.performancePlugin.commands;

import com.intellij.openapi.ui.playback.PlaybackContext;
import org.jetbrains.concurrency.Promise;

public abstract class AbstractCommand {
  private final String myText;
  private final int myLine;

  protected AbstractCommand(String text, int line) {
    myText = text;
    myLine = line;
  }

  public String getText() {
    return myText;
  }

  public int getLine() {
    return myLine;
  }

  protected abstract Promise<Object> _execute(PlaybackContext context);
}
