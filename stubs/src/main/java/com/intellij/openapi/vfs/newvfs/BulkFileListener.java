// Stand-in for the IDE platform's BulkFileListener: told of file system changes in batches (none are sent here).
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.util.List;

public interface BulkFileListener {
  default void before(List<? extends VFileEvent> events) {
  }

  default void after(List<? extends VFileEvent> events) {
  }

  /** Kept for listeners written against the older adapter class. */
  class Adapter implements BulkFileListener {
  }
}
