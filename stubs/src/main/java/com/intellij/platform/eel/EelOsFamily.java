// Stand-in for the IDE platform's EelOsFamily: the kind of operating system a project runs on.
package com.intellij.platform.eel;

public enum EelOsFamily {
  Windows, Posix
}
