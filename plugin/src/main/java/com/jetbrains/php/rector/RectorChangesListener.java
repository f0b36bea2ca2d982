package com.jetbrains.php.rector;

import com.intellij.openapi.vcs.changes.patch.AbstractFilePatchInProgress;
import com.intellij.util.messages.Topic;

import java.util.List;

/**
 * Project message bus listener for the changes Rector suggests: a run publishes the parsed changes,
 * applying publishes what is left over.
 */
public interface RectorChangesListener {
  Topic<RectorChangesListener> TOPIC = Topic.create("Rector changes", RectorChangesListener.class);

  void setRectorChanges(List<AbstractFilePatchInProgress.PatchChange> changes);
}
