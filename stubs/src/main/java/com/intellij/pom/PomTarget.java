// Stand-in for the IDE platform's PomTarget: something that can be navigated to or renamed.
package com.intellij.pom;

public interface PomTarget {
}
