// Stand-in for the IDE platform's RemoteServersManager: the server accounts the user set up, as the IDE stores them in its
// settings folder (options/remote-servers.xml: <remote-server name=".." type=".."> with its <configuration> options).
package com.intellij.remoteServer.configuration;

import com.intellij.openapi.application.PathManager;
import com.intellij.remoteServer.ServerType;
import org.jdom.Element;

import java.io.File;

public class RemoteServersManager {
  private static final RemoteServersManager INSTANCE = new RemoteServersManager();

  public static RemoteServersManager getInstance() {
    return INSTANCE;
  }

  /** The stored account of the given type with the given name, or null. */
  public <C> RemoteServer<C> findByName(String name, ServerType<C> type) {
    File stored = new File(PathManager.getConfigPath(), "options/remote-servers.xml");
    if (!stored.isFile()) return null;
    try {
      for (Object child : new org.jdom.input.SAXBuilder().build(stored).getRootElement().getChild("component").getChildren("remote-server")) {
        Element server = (Element)child;
        if (!name.equals(server.getAttributeValue("name")) || !type.getId().equals(server.getAttributeValue("type"))) continue;
        C configuration = type.createDefaultConfiguration();
        if (server.getChild("configuration") != null) com.intellij.util.xmlb.XmlSerializer.deserializeInto(configuration, server.getChild("configuration"));
        return new RemoteServer<>() {
          @Override
          public String getName() {
            return name;
          }

          @Override
          public C getConfiguration() {
            return configuration;
          }
        };
      }
    }
    catch (org.jdom.JDOMException | java.io.IOException e) {
      throw new IllegalStateException("Cannot read " + stored, e);
    }
    return null;
  }
}
