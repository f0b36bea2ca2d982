// Stand-in for the IDE platform's CredentialsManager: the connection types there are (the three
// built in, and Docker's two) and loading saved credentials into SDK data.
package com.intellij.remote.ext;

import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteSdkAdditionalData;
import org.jdom.Element;

import java.util.List;

public class CredentialsManager {
  private static final CredentialsManager INSTANCE = new CredentialsManager();
  private final List<CredentialsType<?>> myTypes = List.of(CredentialsType.SSH_HOST, CredentialsType.VAGRANT, CredentialsType.WEB_DEPLOYMENT,
    com.intellij.docker.remote.DockerCredentialsType.getInstance(), com.intellij.docker.remote.DockerComposeCredentialsType.getInstance());

  public static CredentialsManager getInstance() {
    return INSTANCE;
  }

  public List<CredentialsType<?>> getAllTypes() {
    return myTypes;
  }

  // The type is the one whose id prefix starts the interpreter path; SSH when none does.
  public void loadCredentials(String interpreterPath, Element element, RemoteSdkAdditionalData data) {
    for (CredentialsType<?> type : myTypes) {
      if (type.hasPrefix(interpreterPath)) {
        load(type, element, data);
        return;
      }
    }
    load(CredentialsType.SSH_HOST, element, data);
  }

  private static <T> void load(CredentialsType<T> type, Element element, RemoteSdkAdditionalData data) {
    data.setCredentials(type.getCredentialsKey(), type.load(element));
  }
}
