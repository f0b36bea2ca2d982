// Stand-in for the IDE platform's CompletionType: which completion the user asked for.
package com.intellij.codeInsight.completion;

public enum CompletionType {
  BASIC, SMART, CLASS_NAME
}
