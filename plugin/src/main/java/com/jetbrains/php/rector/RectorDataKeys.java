package com.jetbrains.php.rector;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.vcs.changes.patch.AbstractFilePatchInProgress;

import java.util.List;

/**
 * Data the Rector changes tree hands to its actions: every suggested change, and the ones checked.
 */
public final class RectorDataKeys {
  public static final DataKey<List<AbstractFilePatchInProgress.PatchChange>> RECTOR_CHANGES = DataKey.create("RectorChanges");
  public static final DataKey<List<AbstractFilePatchInProgress.PatchChange>> RECTOR_INCLUDED_CHANGES =
    DataKey.create("RectorIncludedChanges");

  private RectorDataKeys() {
  }
}
