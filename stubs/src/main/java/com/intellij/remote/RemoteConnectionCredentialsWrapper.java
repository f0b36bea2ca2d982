// Stand-in for the IDE platform's RemoteConnectionCredentialsWrapper: the credentials of an SDK's
// connection, kept under the key of their connection type (SSH until set).
package com.intellij.remote;

import com.intellij.openapi.util.Key;
import com.intellij.remote.ext.CredentialsCase;
import com.intellij.remote.ext.CredentialsManager;
import org.jdom.Element;

import java.util.Objects;

public class RemoteConnectionCredentialsWrapper {
  private CredentialsType<?> myType = CredentialsType.SSH_HOST;
  private Object myCredentials = CredentialsType.SSH_HOST.createCredentials();

  public <C> void setCredentials(Key<C> key, C credentials) {
    for (CredentialsType<?> type : CredentialsManager.getInstance().getAllTypes()) {
      if (type.getCredentialsKey() == key) {
        myType = type;
        myCredentials = credentials;
        return;
      }
    }
    throw new IllegalArgumentException("Unknown credentials key " + key);
  }

  public Object getCredentials() {
    return myCredentials;
  }

  public CredentialsType getRemoteConnectionType() {
    return myType;
  }

  // Runs the first case of the connection's type.
  @SuppressWarnings("unchecked")
  public void switchType(CredentialsCase... cases) {
    for (CredentialsCase c : cases) {
      if (c.getType() == myType) {
        c.process(myCredentials);
        return;
      }
    }
  }

  @SuppressWarnings("unchecked")
  public String getId() {
    return ((CredentialsType<Object>)myType).getId(myCredentials);
  }

  public Object getConnectionKey() {
    return getId();
  }

  @SuppressWarnings("unchecked")
  public void save(Element element) {
    ((CredentialsType<Object>)myType).save(myCredentials, element);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RemoteConnectionCredentialsWrapper && myType == ((RemoteConnectionCredentialsWrapper)o).myType &&
           Objects.equals(myCredentials, ((RemoteConnectionCredentialsWrapper)o).myCredentials);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myType.getName(), myCredentials);
  }
}
