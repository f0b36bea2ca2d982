// Stand-in for the IDE platform's LocalFileCustomValidationRule: a statistics rule that accepts the values listed in a resource file.
package com.intellij.internal.statistic.eventLog.validator.rules.impl;

public abstract class LocalFileCustomValidationRule {
  private final String myRuleId;

  protected LocalFileCustomValidationRule(String ruleId, Class<?> resourceHolder, String relativePath) {
    myRuleId = ruleId;
  }

  public String getRuleId() {
    return myRuleId;
  }
}
