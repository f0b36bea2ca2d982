// Stand-in for the IDE platform's Change: a change of one file between two revisions.
package com.intellij.openapi.vcs.changes;

public class Change {
}
