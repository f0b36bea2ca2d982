// Stand-in for the IDE platform's CompletionProcess: a running code completion session.
package com.intellij.codeInsight.completion;

public interface CompletionProcess {
  boolean isAutopopupCompletion();
}
