// Stand-in for the IDE platform's ChangesGroupingPolicyFactory: how a changes tree groups its nodes.
package com.intellij.openapi.vcs.changes.ui;

public abstract class ChangesGroupingPolicyFactory {
}
