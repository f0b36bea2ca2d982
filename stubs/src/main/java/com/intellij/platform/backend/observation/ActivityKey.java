// Stand-in for the IDE platform's ActivityKey: names a kind of configuration activity the IDE tracks.
package com.intellij.platform.backend.observation;

public interface ActivityKey {
  String getPresentableName();
}
