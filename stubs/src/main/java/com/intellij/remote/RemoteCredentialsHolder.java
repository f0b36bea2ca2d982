// Stand-in for the IDE platform's RemoteCredentialsHolder: plain SSH credentials (host, port, user,
// password), saved as attributes.
package com.intellij.remote;

import org.jdom.Element;

import java.util.Objects;

/**
 * Holds only host, port, user name and password, unlike the platform class, which also keeps
 * key-pair and authentication settings; this stub has no fields for those.
 */
public class RemoteCredentialsHolder implements RemoteCredentials {
  private String myHost;
  private int myPort = 22;
  private String myUserName;
  private String myPassword;

  @Override
  public String getHost() {
    return myHost;
  }

  public void setHost(String host) {
    myHost = host;
  }

  @Override
  public int getPort() {
    return myPort;
  }

  public void setPort(int port) {
    myPort = port;
  }

  @Override
  public String getUserName() {
    return myUserName;
  }

  public void setUserName(String userName) {
    myUserName = userName;
  }

  @Override
  public String getPassword() {
    return myPassword;
  }

  public void setPassword(String password) {
    myPassword = password;
  }

  public void save(Element element) {
    if (myHost != null) element.setAttribute("HOST", myHost);
    element.setAttribute("PORT", String.valueOf(myPort));
    if (myUserName != null) element.setAttribute("USERNAME", myUserName);
  }

  public void load(Element element) {
    myHost = element.getAttributeValue("HOST");
    String port = element.getAttributeValue("PORT");
    myPort = port == null ? 22 : Integer.parseInt(port);
    myUserName = element.getAttributeValue("USERNAME");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof RemoteCredentialsHolder)) return false;
    RemoteCredentialsHolder h = (RemoteCredentialsHolder)o;
    return myPort == h.myPort && Objects.equals(myHost, h.myHost) && Objects.equals(myUserName, h.myUserName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myHost, myPort, myUserName);
  }
}
