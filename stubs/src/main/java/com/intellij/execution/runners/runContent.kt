// Stand-in for the IDE platform's showRunContent: shows a started run in the Run tool window (here: its descriptor only).
package com.intellij.execution.runners

import com.intellij.execution.ExecutionResult
import com.intellij.execution.ui.RunContentDescriptor

fun showRunContent(executionResult: ExecutionResult?, environment: ExecutionEnvironment): RunContentDescriptor? =
  executionResult?.let { RunContentBuilder(it, environment).showRunContent(environment.contentToReuse) }
