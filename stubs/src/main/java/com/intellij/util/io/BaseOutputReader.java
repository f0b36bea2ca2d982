// Stand-in for the IDE platform's BaseOutputReader: only its reading options, which the stand-in process handlers don't use.
package com.intellij.util.io;

public abstract class BaseOutputReader {
  public static class Options {
    public static Options forMostlySilentProcess() {
      return new Options();
    }
  }
}
