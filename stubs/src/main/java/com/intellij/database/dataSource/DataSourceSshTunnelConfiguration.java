// Stand-in for the database plug-in's DataSourceSshTunnelConfiguration: the SSH tunnel a connection goes through (host, port, user).
package com.intellij.database.dataSource;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Objects;

/**
 * This stub keeps only host, port and user, whereas the plug-in's SSH tunnel settings also hold
 * how to sign in, such as the authentication kind and key file.
 */
public class DataSourceSshTunnelConfiguration {
  public String myHost = "";
  public String myPort = "";
  public String myUser = "";

  public boolean isEmpty() {
    return myHost.isEmpty();
  }

  public boolean equalConfiguration(DataSourceSshTunnelConfiguration o) {
    return Objects.equals(myHost, o.myHost) && Objects.equals(myPort, o.myPort) && Objects.equals(myUser, o.myUser);
  }

  public void serialize(HierarchicalStreamWriter writer) {
    writer.startNode("ssh-properties");
    writer.addAttribute("host", myHost);
    writer.addAttribute("port", myPort);
    writer.addAttribute("user", myUser);
    writer.endNode();
  }

  public static DataSourceSshTunnelConfiguration deserialize(HierarchicalStreamReader reader, AbstractDataSource dataSource) {
    DataSourceSshTunnelConfiguration c = new DataSourceSshTunnelConfiguration();
    c.myHost = Objects.toString(reader.getAttribute("host"), "");
    c.myPort = Objects.toString(reader.getAttribute("port"), "");
    c.myUser = Objects.toString(reader.getAttribute("user"), "");
    return c;
  }
}
