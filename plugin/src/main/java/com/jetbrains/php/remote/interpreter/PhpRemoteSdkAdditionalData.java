/*
 * Holds the settings of a PHP interpreter reached over a remote connection. It combines a
 * credentials wrapper, which holds one SSH, Vagrant, web deployment or language-contributed
 * connection, with a properties holder for the interpreter path, helpers path, remote roots, path
 * mappings and flags. Most accessors delegate to these two objects, and the SDK id and presentable
 * path are built from the wrapper id plus the interpreter path. Credentials for running are made
 * through a producer built on each call, which fails if no remote interpreter manager is
 * available. save writes a "remote_data" child that loadRemote reads back, and copy, equals and
 * hashCode cover the same fields apart from the initialized flag, which copy carries but equals
 * ignores.
 */
package com.jetbrains.php.remote.interpreter;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteConnectionCredentialsWrapper;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteCredentialsHolder;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.remote.RemoteSdkCredentialsBuilder;
import com.intellij.remote.RemoteSdkCredentialsHolder;
import com.intellij.remote.RemoteSdkCredentialsProducer;
import com.intellij.remote.RemoteSdkPropertiesHolder;
import com.intellij.remote.VagrantBasedCredentialsHolder;
import com.intellij.remote.WebDeploymentCredentialsHolder;
import com.intellij.remote.ext.CredentialsCase;
import com.intellij.remote.ext.CredentialsManager;
import com.intellij.remote.ext.LanguageCaseCollector;
import com.intellij.util.Consumer;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreterDecorator;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.remote.PhpRemoteProcessManager;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.settingsSummary.util.PhpCredentialsContribution;
import com.jetbrains.plugins.remotesdk.RemoteSdkCredentialsProducerImpl;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoteSdkAdditionalData extends PhpSdkAdditionalData implements RemoteSdkAdditionalData<RemoteSdkCredentials> {
  /**
   * Lets callers keep only the remote entries from a collection of PhpSdkAdditionalData.
   */
  private static final Condition<PhpSdkAdditionalData> ourRemoteSdkFilter = data -> data instanceof PhpRemoteSdkAdditionalData;
  /**
   * The label constants below are inserted into validation messages, and this prefix is put in
   * front of the superclass name in suggestName.
   */
  private static final String NAME_PREFIX = "Remote ";
  private static final String REMOTE_HOST = "Remote host";
  private static final String REMOTE_PORT = "Remote port";
  private static final String VAGRANT_FOLDER = "Vagrant folder";
  private static final String DEPLOYMENT_SERVER = "Deployment SFTP server";
  private static final String REMOTE_INTERPRETER = "Remote interpreter path";
  /**
   * Passed both to the properties holder and to every credentials holder that
   * createPhpRemoteSdkCredentials makes, so both use the same helpers folder name.
   */
  private static final String HELPERS_DIR = ".phpstorm_helpers";
  /**
   * Element names shared by save, loadRemote and the type-data helpers, so renaming one breaks
   * reading of already saved settings.
   */
  public static final String REMOTE_DATA = "remote_data";
  public static final String TYPE_DATA = "type_data";

  /**
   * Holds the credentials for a single connection type at a time; its id starts both the SDK id
   * and the presentable path.
   */
  private final RemoteConnectionCredentialsWrapper myRemoteConnectionCredentialsWrapper = new RemoteConnectionCredentialsWrapper();
  private final RemoteSdkPropertiesHolder myRemoteSdkProperties = new RemoteSdkPropertiesHolder(HELPERS_DIR);
  /**
   * Stays null until set or loaded, and also after loadTypeData fails.
   */
  private PhpRemoteSdkTypeData myTypeData = null;
  /**
   * Kept here rather than in the properties holder, so copyToRemote and
   * createPhpRemoteSdkCredentials copy it separately.
   */
  private boolean myInitialized;

  public PhpRemoteSdkAdditionalData() {
  }

  public PhpRemoteSdkAdditionalData(@NotNull String interpreterPath) {
    setInterpreterPath(interpreterPath);
  }

  /**
   * A new producer is built on every call, and the manager check comes first, so every credentials
   * request fails with IllegalStateException when the remote interpreter manager is missing. The
   * callback turns each resolved connection into SDK credentials through
   * createPhpRemoteSdkCredentials, using this object's properties at that moment. The raw casts
   * only bridge the generic types.
   */
  private RemoteSdkCredentialsProducer<RemoteSdkCredentials> getProducer() {
    final PhpRemoteInterpreterManager remoteManager = PhpRemoteInterpreterManager.getInstance();
    if (remoteManager == null) {
      throw new IllegalStateException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
    }
    return (RemoteSdkCredentialsProducer)new RemoteSdkCredentialsProducerImpl(credentials -> createPhpRemoteSdkCredentials((RemoteCredentials)credentials),
                                                                              myRemoteConnectionCredentialsWrapper, true);
  }

  @NotNull
  public static Condition<PhpSdkAdditionalData> getRemoteSdkFilter() {
    return ourRemoteSdkFilter;
  }

  /**
   * Returns the live wrapper, so changes made through it alter this object's SDK id, equality and
   * saved form.
   */
  public RemoteConnectionCredentialsWrapper connectionCredentials() {
    return myRemoteConnectionCredentialsWrapper;
  }

  public <C> void setCredentials(Key<C> key, C credentials) {
    myRemoteConnectionCredentialsWrapper.setCredentials(key, credentials);
  }

  @Override
  public CredentialsType getRemoteConnectionType() {
    return myRemoteConnectionCredentialsWrapper.getRemoteConnectionType();
  }

  public void switchOnConnectionType(CredentialsCase... cases) {
    myRemoteConnectionCredentialsWrapper.switchType(cases);
  }

  /**
   * Picks a label by connection type: "host:port" for SSH, the Vagrant folder for Vagrant, the
   * server configuration name for web deployment, and the contribution's own name for
   * language-contributed types.
   */
  @NotNull
  public String getRemoteConnectionPresentableName() {
    final Ref<String> result = Ref.create();
    switchOnConnectionType(new LanguageCaseCollector<PhpCredentialsContribution>(){
      @Override
      protected void processLanguageContribution(PhpCredentialsContribution languageContribution, Object credentials) {
        result.set(languageContribution.getConnectionPresentableName(credentials));
      }
    }.collectCases(PhpCredentialsContribution.class, new CredentialsCase.Ssh() {
        @Override
        public void process(RemoteCredentialsHolder cred) {
          result.set(cred.getHost() + ":" + cred.getPort());
        }
      },
      new CredentialsCase.Vagrant() {
        @Override
        public void process(VagrantBasedCredentialsHolder cred) {
          result.set(cred.getVagrantFolder());
        }
      },
      new CredentialsCase.WebDeployment() {
        @Override
        public void process(WebDeploymentCredentialsHolder cred) {
          result.set(cred.getWebServerConfigName());
        }
      }
    ));

    return result.get();
  }

  /**
   * Connection fields are copied first, and the SDK properties, flags and id are laid over them,
   * so the result reflects this object's current interpreter path and state.
   */
  private RemoteSdkCredentials createPhpRemoteSdkCredentials(@NotNull RemoteCredentials credentials) {
    final RemoteSdkCredentialsHolder res = new RemoteSdkCredentialsHolder(HELPERS_DIR);
    RemoteSdkCredentialsBuilder.copyCredentials(credentials, res);
    myRemoteSdkProperties.copyTo(res);
    res.setInitialized(isInitialized());
    res.setValid(isValid());
    res.setSdkId(getSdkId());
    return res;
  }

  /**
   * homePath is ignored; the executable is always the stored remote interpreter path.
   */
  @Nullable
  public String getPathToExecutable(String homePath) {
    return getInterpreterPath();
  }

  /**
   * Only language contributions are consulted. When none of them sets a name, as with the built-in
   * connection types, the result is NAME_PREFIX plus the superclass suggestion.
   */
  @NotNull
  @Override
  public String suggestName(@Nullable final PhpInfo phpInfo) {
    final Ref<String> result = Ref.create();
    switchOnConnectionType(new LanguageCaseCollector<PhpCredentialsContribution>() {
      @Override
      protected void processLanguageContribution(PhpCredentialsContribution languageContribution, Object credentials) {
        result.set(languageContribution.suggestName(credentials, phpInfo));
      }
    }.collectCases(PhpCredentialsContribution.class));
    if (!result.isNull()) {
      return result.get();
    }

    return NAME_PREFIX + super.suggestName(phpInfo);
  }

  public String getInterpreterPath() {
    return myRemoteSdkProperties.getInterpreterPath();
  }

  public void setInterpreterPath(String interpreterPath) {
    myRemoteSdkProperties.setInterpreterPath(interpreterPath);
  }

  public String getHelpersPath() {
    return myRemoteSdkProperties.getHelpersPath();
  }

  public void setHelpersPath(String helpersPath) {
    myRemoteSdkProperties.setHelpersPath(helpersPath);
  }

  public String getDefaultHelpersName() {
    return myRemoteSdkProperties.getDefaultHelpersName();
  }

  public void addRemoteRoot(String remoteRoot) {
    myRemoteSdkProperties.addRemoteRoot(remoteRoot);
  }

  public void clearRemoteRoots() {
    myRemoteSdkProperties.clearRemoteRoots();
  }

  public List<String> getRemoteRoots() {
    return myRemoteSdkProperties.getRemoteRoots();
  }

  public void setRemoteRoots(List<String> remoteRoots) {
    myRemoteSdkProperties.setRemoteRoots(remoteRoots);
  }

  @NotNull
  public PathMappingSettings getPathMappings() {
    return myRemoteSdkProperties.getPathMappings();
  }

  public void setPathMappings(@Nullable PathMappingSettings pathMappings) {
    myRemoteSdkProperties.setPathMappings(pathMappings);
  }

  @Nullable
  public PhpRemoteSdkTypeData getTypeData() {
    return myTypeData;
  }

  public void setTypeData(@Nullable PhpRemoteSdkTypeData typeData) {
    this.myTypeData = typeData;
  }

  public boolean isHelpersVersionChecked() {
    return myRemoteSdkProperties.isHelpersVersionChecked();
  }

  public void setHelpersVersionChecked(boolean helpersVersionChecked) {
    myRemoteSdkProperties.setHelpersVersionChecked(helpersVersionChecked);
  }

  /**
   * Always throws, because getSdkId derives the id from the connection and the interpreter path.
   */
  public void setSdkId(String sdkId) {
    throw new IllegalStateException("sdkId in this class is constructed based on fields, so it can't be set");
  }

  public String getSdkId() {
    return constructSdkID(myRemoteConnectionCredentialsWrapper, myRemoteSdkProperties);
  }

  /**
   * Plain concatenation with no separator: a wrapper id "W" and interpreter path "/usr/bin/php"
   * give "W/usr/bin/php". Changing the connection or the path therefore changes the id.
   */
  private static String constructSdkID(@NotNull RemoteConnectionCredentialsWrapper remoteConnectionCredentialsWrapper,
                                       @NotNull RemoteSdkPropertiesHolder properties) {
    return remoteConnectionCredentialsWrapper.getId() + properties.getInterpreterPath();
  }

  /**
   * Uses the same wrapper-id prefix as the SDK id; loadRemote obtains the interpreter path from
   * such a home path through RemoteSdkCredentialsHolder.getInterpreterPathFromFullPath.
   */
  @NotNull
  public String constructFullInterpreterPath(@NotNull String exePath) {
    return myRemoteConnectionCredentialsWrapper.getId() + exePath;
  }

  public boolean isInitialized() {
    return myInitialized;
  }

  public void setInitialized(boolean initialized) {
    myInitialized = initialized;
  }

  public boolean isValid() {
    return myRemoteSdkProperties.isValid();
  }

  public void setValid(boolean valid) {
    myRemoteSdkProperties.setValid(valid);
  }

  public boolean isRunAsRootViaSudo() {
    return myRemoteSdkProperties.isRunAsRootViaSudo();
  }

  public void setRunAsRootViaSudo(boolean runAsRootViaSudo) {
    myRemoteSdkProperties.setRunAsRootViaSudo(runAsRootViaSudo);
  }

  @Deprecated
  public RemoteSdkCredentials getRemoteSdkCredentials() throws InterruptedException, ExecutionException {
    return getProducer().getRemoteSdkCredentials();
  }

  public RemoteSdkCredentials getRemoteSdkCredentials(@Nullable Project project, boolean allowSynchronousInteraction)
    throws InterruptedException, ExecutionException {
    return getProducer().getRemoteSdkCredentials(project, allowSynchronousInteraction);
  }

  public RemoteSdkCredentials getRemoteSdkCredentials(boolean allowSynchronousInteraction)
    throws InterruptedException, ExecutionException {
    return getProducer().getRemoteSdkCredentials(allowSynchronousInteraction);
  }

  /**
   * Compares only the connection wrappers, ignoring interpreter path and other properties; data
   * must not be null.
   */
  public boolean connectionEquals(PhpRemoteSdkAdditionalData data) {
    return myRemoteConnectionCredentialsWrapper.equals(data.myRemoteConnectionCredentialsWrapper);
  }

  public Object getRemoteSdkDataKey() {
    return myRemoteConnectionCredentialsWrapper.getConnectionKey();
  }

  /**
   * The producer resolves the connection and hands the resulting credentials to the consumer.
   */
  public void produceRemoteSdkCredentials(@NotNull Consumer<RemoteSdkCredentials> remoteSdkCredentialsConsumer) {
    getProducer().produceRemoteSdkCredentials(remoteSdkCredentialsConsumer);
  }

  public void produceRemoteSdkCredentials(boolean allowSynchronousInteraction, @NotNull Consumer<RemoteSdkCredentials> remoteSdkCredentialsConsumer) {
    getProducer().produceRemoteSdkCredentials(allowSynchronousInteraction, remoteSdkCredentialsConsumer);
  }

  public void produceRemoteSdkCredentials(@Nullable Project project, boolean allowSynchronousInteraction, @NotNull Consumer<RemoteSdkCredentials> remoteSdkCredentialsConsumer) {
    getProducer().produceRemoteSdkCredentials(project, allowSynchronousInteraction, remoteSdkCredentialsConsumer);
  }

  /**
   * Checks run in order and the first failure wins: connection credentials, then the interpreter
   * path, then the superclass checks. A language contribution's result is stored as is, so a null
   * or empty result lets validation continue.
   */
  @Nullable
  @Override
  public String validate(@Nullable final Project project, @Nullable JComponent parent) {
    final Ref<String> error = new Ref<>(null);
    myRemoteConnectionCredentialsWrapper.switchType(new LanguageCaseCollector<PhpCredentialsContribution>() {
      @Override
      protected void processLanguageContribution(PhpCredentialsContribution languageContribution, Object credentials) {
        final String validation = languageContribution.validate(credentials);
        error.set(validation);
      }
    }.collectCases(PhpCredentialsContribution.class,
                   new CredentialsCase.Ssh() {
                     @Override
                     public void process(RemoteCredentialsHolder cred) {
                       // Host is checked before port, so a missing host reports only the host, and
                       // a port of zero or less is invalid.
                       if (StringUtil.isEmpty(cred.getHost())) {
                         error.set(PhpBundle.message("validation.value.is.not.specified.or.invalid", REMOTE_HOST));
                       }
                       else if (cred.getPort() <= 0) {
                         error.set(PhpBundle.message("validation.value.is.not.specified.or.invalid", REMOTE_PORT));
                       }
                     }
                   },
                   new CredentialsCase.Vagrant() {
                     @Override
                     public void process(VagrantBasedCredentialsHolder cred) {
                       final String vagrantFolder = cred.getVagrantFolder();
                       if (StringUtil.isEmpty(vagrantFolder)) {
                         error.set(PhpBundle.message("validation.value.is.not.specified.or.invalid", VAGRANT_FOLDER));
                       }
                     }
                   },
                   new CredentialsCase.WebDeployment() {
                     @Override
                     public void process(WebDeploymentCredentialsHolder cred) {
                       final String serverId = cred.getWebServerConfigId();
                       // The server id must resolve to a server in the project's deployment
                       // configuration, and that server's file transfer must use SFTP; otherwise
                       // the deployment server is reported.
                       final WebServerConfig config = serverId == null ? null
                                                                       : GroupedServersConfigManager.getInstance(project).findServer(serverId);
                       if (config == null || config.getFileTransferConfig().getAccessType() != AccessType.SFTP) {
                         error.set(PhpBundle.message("validation.value.is.not.specified.or.invalid", DEPLOYMENT_SERVER));
                       }
                     }
                   }));

    // An empty message counts as no error.
    if (StringUtil.isNotEmpty(error.get())) {
      return error.get();
    }

    if (StringUtil.isEmpty(getInterpreterPath())) {
      return PhpBundle.message("validation.value.is.not.specified.or.invalid", REMOTE_INTERPRETER);
    }

    return super.validate(project, parent);
  }

  @NotNull
  public PhpInterpreterDecorator getDecorator() {
    return PhpRemoteInterpreterDecorator.INSTANCE;
  }

  @Override
  public void save(@NotNull Element rootElement) {
    super.save(rootElement);
    final Element data = new Element(REMOTE_DATA);
    myRemoteConnectionCredentialsWrapper.save(data);
    myRemoteSdkProperties.save(data);
    saveTypeData(this, data);
    rootElement.addContent(data);
  }

  @NotNull
  public static PhpRemoteSdkAdditionalData loadRemote(Sdk sdk, @Nullable final Element element) {
    final String path = sdk.getHomePath();
    assert path != null;
    final PhpRemoteSdkAdditionalData data = new PhpRemoteSdkAdditionalData(RemoteSdkCredentialsHolder.getInterpreterPathFromFullPath(path));
    load(data, element);
    if (element != null) {
      Element child = element.getChild(REMOTE_DATA);
      // The credentials manager receives the child even when it is null, while properties and type
      // data are read only when the child exists.
      CredentialsManager.getInstance().loadCredentials(path, child, data);
      if (child != null) {
        data.myRemoteSdkProperties.load(child);
        data.myTypeData = loadTypeData(data, child);
      }
    }
    return data;
  }

  /**
   * An ExecutionException from the process manager is swallowed, so save still completes without
   * the type element.
   */
  private static void saveTypeData(@NotNull PhpRemoteSdkAdditionalData data, @NotNull Element element) {
    try {
      final Element type = PhpRemoteProcessManager.getInstance(data).saveDataType(TYPE_DATA, data);
      if (type != null) {
        element.addContent(type);
      }
    }
    catch (ExecutionException ignored) {
    }
  }

  @Nullable
  private static PhpRemoteSdkTypeData loadTypeData(@NotNull PhpRemoteSdkAdditionalData data, @NotNull Element element) {
    try {
      final Element type = element.getChild(TYPE_DATA);
      return PhpRemoteProcessManager.getInstance(data).loadDataType(data, type);
    }
    catch (ExecutionException ignored) {
      return null;
    }
  }

  @NotNull
  @Override
  public PhpRemoteSdkAdditionalData copy() {
    PhpRemoteSdkAdditionalData copy = new PhpRemoteSdkAdditionalData();
    copyToRemote(copy);
    return copy;
  }

  /**
   * Base fields go first through copyTo, then the initialized flag, the properties and the
   * credentials, stored under the key of this object's current connection type. The same type data
   * object is set on the copy.
   */
  public void copyToRemote(@NotNull PhpRemoteSdkAdditionalData copy) {
    copyTo(copy);
    copy.myInitialized = myInitialized;
    myRemoteSdkProperties.copyTo(copy.myRemoteSdkProperties);
    copy.setCredentials(myRemoteConnectionCredentialsWrapper.getRemoteConnectionType().getCredentialsKey(),
                        myRemoteConnectionCredentialsWrapper.getCredentials());
    copy.setTypeData(getTypeData());
  }

  /**
   * An id "W" and path "/usr/bin/php" give "[W]:/usr/bin/php".
   */
  public String toPresentablePath() {
    return '[' + myRemoteConnectionCredentialsWrapper.getId() + "]:" + myRemoteSdkProperties.getInterpreterPath();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;
    final PhpRemoteSdkAdditionalData data = (PhpRemoteSdkAdditionalData)o;
    return Objects.equals(myRemoteConnectionCredentialsWrapper, data.myRemoteConnectionCredentialsWrapper) &&
           Objects.equals(myRemoteSdkProperties, data.myRemoteSdkProperties) &&
           Objects.equals(myTypeData, data.myTypeData);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), myRemoteConnectionCredentialsWrapper, myRemoteSdkProperties, myTypeData);
  }
}
