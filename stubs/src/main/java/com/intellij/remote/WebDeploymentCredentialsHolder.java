// Stand-in for the IDE platform's WebDeploymentCredentialsHolder: names the deployment server a
// connection goes through.
package com.intellij.remote;

import org.jdom.Element;

import java.util.Objects;

public class WebDeploymentCredentialsHolder {
  private String myWebServerConfigId;
  private String myWebServerConfigName;

  public String getWebServerConfigId() {
    return myWebServerConfigId;
  }

  public String getWebServerConfigName() {
    return myWebServerConfigName;
  }

  public void save(Element element) {
    if (myWebServerConfigId != null) element.setAttribute("WEB_SERVER_CONFIG_ID", myWebServerConfigId);
    if (myWebServerConfigName != null) element.setAttribute("WEB_SERVER_CONFIG_NAME", myWebServerConfigName);
  }

  public void load(Element element) {
    myWebServerConfigId = element.getAttributeValue("WEB_SERVER_CONFIG_ID");
    myWebServerConfigName = element.getAttributeValue("WEB_SERVER_CONFIG_NAME");
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof WebDeploymentCredentialsHolder && Objects.equals(myWebServerConfigId, ((WebDeploymentCredentialsHolder)o).myWebServerConfigId);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(myWebServerConfigId);
  }
}
