// Stand-in for the IDE platform's EelDescriptor: describes the environment a project or path lives in.
package com.intellij.platform.eel;

public interface EelDescriptor {
  EelOsFamily getOsFamily();
}
