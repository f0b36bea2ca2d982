// Stand-in for the IDE platform's LocalChangeList: a named list of local changes.
package com.intellij.openapi.vcs.changes;

public class LocalChangeList {
}
