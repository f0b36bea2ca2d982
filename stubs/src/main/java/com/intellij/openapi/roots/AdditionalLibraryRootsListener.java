// Stand-in for the IDE platform's AdditionalLibraryRootsListener: told when the roots of a synthetic library change.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

import java.util.Collection;
import java.util.EventListener;

public interface AdditionalLibraryRootsListener extends EventListener {
  Topic<AdditionalLibraryRootsListener> TOPIC = new Topic<>("additional library roots", AdditionalLibraryRootsListener.class);

  void libraryRootsChanged(String presentableLibraryName, Collection<? extends VirtualFile> oldRoots,
                           Collection<? extends VirtualFile> newRoots, String libraryNameForDebug);

  /** Tells the project's listeners that a library's roots changed. */
  static void fireAdditionalLibraryChanged(Project project, String presentableLibraryName, Collection<? extends VirtualFile> oldRoots,
                                           Collection<? extends VirtualFile> newRoots, String libraryNameForDebug) {
    project.getMessageBus().syncPublisher(TOPIC).libraryRootsChanged(presentableLibraryName, oldRoots, newRoots, libraryNameForDebug);
  }
}
