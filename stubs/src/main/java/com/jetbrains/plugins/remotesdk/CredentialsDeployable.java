// Stand-in for the remote SDK plugin's CredentialsDeployable: a deployment target made from
// credentials, with an id and a name.
package com.jetbrains.plugins.remotesdk;

public class CredentialsDeployable {
  private String myId;
  private String myName;

  public void setId(String id) {
    myId = id;
  }

  public void setName(String name) {
    myName = name;
  }
}
