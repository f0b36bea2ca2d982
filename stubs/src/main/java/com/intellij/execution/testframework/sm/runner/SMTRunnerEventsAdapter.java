// Stand-in for the IDE platform's SMTRunnerEventsAdapter: told about the events of a test run; does nothing unless overridden.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.openapi.util.Key;

public class SMTRunnerEventsAdapter {
  public void onTestingStarted(SMTestProxy.SMRootTestProxy testsRoot) {
  }

  public void onTestStarted(SMTestProxy test) {
  }

  public void onTestFinished(SMTestProxy test) {
  }

  public void onTestFailed(SMTestProxy test) {
  }

  public void onSuiteStarted(SMTestProxy suite) {
  }

  public void onSuiteStarted(SMTestProxy suite, String nodeId, String parentNodeId) {
  }

  public void onSuiteFinished(SMTestProxy suite) {
  }

  public void onSuiteFinished(SMTestProxy suite, String nodeId) {
  }

  public void onUncapturedOutput(SMTestProxy activeProxy, String text, Key outputType) {
  }
}
