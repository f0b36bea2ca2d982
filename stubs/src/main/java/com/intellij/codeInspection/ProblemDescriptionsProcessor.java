// Stand-in for the IDE platform's ProblemDescriptionsProcessor: receives the problems a global inspection finds.
package com.intellij.codeInspection;

public interface ProblemDescriptionsProcessor {
}
