// Stand-in for the IDE platform's CommitContext: data carried along one commit.
package com.intellij.openapi.vcs.changes;

public class CommitContext {
}
