// Stand-in for the IDE platform's ServerType: a kind of remote server, with its icon.
package com.intellij.remoteServer;

import javax.swing.Icon;

public abstract class ServerType<C> {
  public abstract Icon getIcon();
}
