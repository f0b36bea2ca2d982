// Stand-in for the IDE platform's CredentialsType: a kind of remote connection (SSH, Vagrant,
// deployment server, ...), the key its credentials are kept under, the prefix of its ids, and how
// its credentials are saved.
package com.intellij.remote;

import com.intellij.openapi.util.Key;
import org.jdom.Element;

public abstract class CredentialsType<T> {
  public static final Key<RemoteCredentialsHolder> SSH_HOST_KEY = Key.create("SSH_HOST");
  public static final Key<VagrantBasedCredentialsHolder> VAGRANT_KEY = Key.create("VAGRANT");
  public static final Key<WebDeploymentCredentialsHolder> WEB_DEPLOYMENT_KEY = Key.create("WEB_DEPLOYMENT");

  public static final CredentialsType<RemoteCredentialsHolder> SSH_HOST = new CredentialsType<>("SSH Credentials", "ssh://", SSH_HOST_KEY) {
    @Override
    public RemoteCredentialsHolder createCredentials() {
      return new RemoteCredentialsHolder();
    }

    @Override
    public String getId(RemoteCredentialsHolder c) {
      return getPrefix() + (c.getUserName() == null ? "" : c.getUserName() + "@") + c.getHost() + ":" + c.getPort();
    }

    @Override
    public void save(RemoteCredentialsHolder c, Element element) {
      c.save(element);
    }

    @Override
    public RemoteCredentialsHolder load(Element element) {
      RemoteCredentialsHolder c = createCredentials();
      if (element != null) c.load(element);
      return c;
    }
  };

  public static final CredentialsType<VagrantBasedCredentialsHolder> VAGRANT = new CredentialsType<>("Vagrant", "vagrant://", VAGRANT_KEY) {
    @Override
    public VagrantBasedCredentialsHolder createCredentials() {
      return new VagrantBasedCredentialsHolder();
    }

    @Override
    public String getId(VagrantBasedCredentialsHolder c) {
      return getPrefix() + c.getVagrantFolder() + (c.getMachineName() == null ? "" : "@" + c.getMachineName());
    }

    @Override
    public void save(VagrantBasedCredentialsHolder c, Element element) {
      c.save(element);
    }

    @Override
    public VagrantBasedCredentialsHolder load(Element element) {
      VagrantBasedCredentialsHolder c = createCredentials();
      if (element != null) c.load(element);
      return c;
    }
  };

  public static final CredentialsType<WebDeploymentCredentialsHolder> WEB_DEPLOYMENT =
    new CredentialsType<>("Deployment Configuration", "sftp://", WEB_DEPLOYMENT_KEY) {
      @Override
      public WebDeploymentCredentialsHolder createCredentials() {
        return new WebDeploymentCredentialsHolder();
      }

      @Override
      public String getId(WebDeploymentCredentialsHolder c) {
        return getPrefix() + c.getWebServerConfigId();
      }

      @Override
      public void save(WebDeploymentCredentialsHolder c, Element element) {
        c.save(element);
      }

      @Override
      public WebDeploymentCredentialsHolder load(Element element) {
        WebDeploymentCredentialsHolder c = createCredentials();
        if (element != null) c.load(element);
        return c;
      }
    };

  private final String myName;
  private final String myPrefix;
  private final Key<T> myCredentialsKey;

  protected CredentialsType(String name, String prefix, Key<T> credentialsKey) {
    myName = name;
    myPrefix = prefix;
    myCredentialsKey = credentialsKey;
  }

  public String getName() {
    return myName;
  }

  public String getPrefix() {
    return myPrefix;
  }

  public Key<T> getCredentialsKey() {
    return myCredentialsKey;
  }

  public boolean hasPrefix(String path) {
    return path != null && path.startsWith(myPrefix);
  }

  public abstract T createCredentials();

  // The connection part of an SDK's id and full interpreter path, e.g. "ssh://user@host:22".
  public abstract String getId(T credentials);

  public abstract void save(T credentials, Element element);

  public abstract T load(Element element);
}
