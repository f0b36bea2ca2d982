// Stand-in for the database plug-in's DataSourceSslConfiguration: certificate files of an SSL connection.
package com.intellij.database.dataSource;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Objects;

public class DataSourceSslConfiguration {
  public String myCaCertPath;
  public String myClientCertPath;
  public String myClientKeyPath;
  public boolean myEnabled;

  public DataSourceSslConfiguration(String caCertPath, String clientCertPath, String clientKeyPath, boolean enabled) {
    myCaCertPath = caCertPath;
    myClientCertPath = clientCertPath;
    myClientKeyPath = clientKeyPath;
    myEnabled = enabled;
  }

  public boolean isEmpty() {
    return !myEnabled && myCaCertPath.isEmpty() && myClientCertPath.isEmpty() && myClientKeyPath.isEmpty();
  }

  public boolean equalConfiguration(DataSourceSslConfiguration o) {
    return myEnabled == o.myEnabled && Objects.equals(myCaCertPath, o.myCaCertPath) &&
           Objects.equals(myClientCertPath, o.myClientCertPath) && Objects.equals(myClientKeyPath, o.myClientKeyPath);
  }

  public void serialize(HierarchicalStreamWriter writer) {
    writer.startNode("ssl-config");
    writer.addAttribute("ca-cert", myCaCertPath);
    writer.addAttribute("client-cert", myClientCertPath);
    writer.addAttribute("client-key", myClientKeyPath);
    writer.addAttribute("enabled", String.valueOf(myEnabled));
    writer.endNode();
  }

  public static DataSourceSslConfiguration deserialize(HierarchicalStreamReader reader) {
    return new DataSourceSslConfiguration(Objects.toString(reader.getAttribute("ca-cert"), ""),
                                          Objects.toString(reader.getAttribute("client-cert"), ""),
                                          Objects.toString(reader.getAttribute("client-key"), ""),
                                          Boolean.parseBoolean(reader.getAttribute("enabled")));
  }
}
