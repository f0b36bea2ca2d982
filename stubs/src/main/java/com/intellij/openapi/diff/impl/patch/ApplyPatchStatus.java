// Stand-in for the IDE platform's ApplyPatchStatus: how applying a patch went.
package com.intellij.openapi.diff.impl.patch;

public enum ApplyPatchStatus {
  SUCCESS, PARTIAL, ALREADY_APPLIED, FAILURE, ABORT
}
