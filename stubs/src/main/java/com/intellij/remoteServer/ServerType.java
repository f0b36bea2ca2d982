// Stand-in for the IDE platform's ServerType: a kind of remote server, with its icon, its id and a new configuration.
package com.intellij.remoteServer;

import javax.swing.Icon;

public abstract class ServerType<C> {
  public abstract Icon getIcon();

  /** The id under which the accounts of this kind are stored. */
  public abstract String getId();

  public abstract C createDefaultConfiguration();
}
