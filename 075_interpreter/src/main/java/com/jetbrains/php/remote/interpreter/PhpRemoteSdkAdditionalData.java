/*
 * Holds the settings of a PHP interpreter that runs on a remote machine. It combines a connection
 * credentials wrapper (the selected connection type and its credentials), a properties holder
 * (interpreter path, helpers path, path mappings, validity, sudo flag) and optional type data.
 * Each request for SDK credentials builds a fresh producer that turns the current connection
 * credentials into a credentials holder carrying this object's properties, flags and SDK id. The
 * SDK id is derived from the connection id and the interpreter path, so it cannot be set. save
 * writes a "remote_data" element, and loadRemote reads it back after building the object from the
 * interpreter's home path.
 */
package com.jetbrains.php.remote.interpreter;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteConnectionCredentialsWrapper;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.remote.RemoteSdkCredentialsBuilder;
import com.intellij.remote.RemoteSdkCredentialsHolder;
import com.intellij.remote.RemoteSdkCredentialsProducer;
import com.intellij.remote.RemoteSdkPropertiesHolder;
import com.intellij.remote.ext.CredentialsCase;
import com.intellij.remote.ext.CredentialsManager;
import com.intellij.remote.ext.LanguageCaseCollector;
import com.intellij.util.Consumer;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpreterDecorator;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.remote.PhpRemoteProcessManager;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.settingsSummary.util.PhpCredentialsContribution;
import com.jetbrains.plugins.remotesdk.RemoteSdkCredentialsProducerImpl;
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil;

import java.util.Objects;

import javax.swing.JComponent;

import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoteSdkAdditionalData extends PhpSdkAdditionalData implements RemoteSdkAdditionalData<RemoteSdkCredentials> {
  /**
   * Uses instanceof, so subclasses of this class also pass the filter.
   */
  private static final Condition<PhpSdkAdditionalData> ourRemoteSdkFilter = data -> data instanceof PhpRemoteSdkAdditionalData;

  /**
   * Prepended to the inherited name only when no credentials contribution suggests a name.
   */
  private static final String NAME_PREFIX = "Remote ";
  /**
   * Field label inserted into the validation message when the interpreter path is empty.
   */
  private static final String REMOTE_INTERPRETER = "Remote interpreter path";
  /**
   * The same helpers directory name is given to the properties holder and to every credentials
   * holder built in createPhpRemoteSdkCredentials.
   */
  private static final String HELPERS_DIR = ".phpstorm_helpers";

  /**
   * Its id is the prefix of both the SDK id and the full interpreter path, so changing the
   * connection changes the identity of this SDK.
   */
  private final RemoteConnectionCredentialsWrapper myRemoteConnectionCredentialsWrapper;
  private final RemoteSdkPropertiesHolder myRemoteSdkProperties;
  /**
   * Stays null until it is set or loaded, and becomes null when loading type data fails.
   */
  @Nullable private PhpRemoteSdkTypeData myTypeData;

  /**
   * Not part of equals or hashCode, but it is copied into produced credentials and by
   * copyToRemote.
   */
  private boolean myInitialized;

  /**
   * A new producer is built on every call, so each result reflects the current credentials and
   * properties. Throws IllegalStateException when the remote interpreter manager is unavailable,
   * and that exception reaches callers of every getRemoteSdkCredentials and
   * produceRemoteSdkCredentials method.
   */
  private RemoteSdkCredentialsProducer<RemoteSdkCredentials> getProducer() {
    final PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
    if (remoteInterpreterManager == null) {
      throw new IllegalStateException(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
    }

    return new RemoteSdkCredentialsProducerImpl<>(credentials -> createPhpRemoteSdkCredentials(credentials),
                                                  myRemoteConnectionCredentialsWrapper, true);
  }

  /**
   * Starts with empty connection credentials, default properties and no type data.
   */
  public PhpRemoteSdkAdditionalData() {
    myRemoteConnectionCredentialsWrapper = new RemoteConnectionCredentialsWrapper();
    myRemoteSdkProperties = new RemoteSdkPropertiesHolder(HELPERS_DIR);
    myTypeData = null;
  }

  /**
   * Expects the bare interpreter path, not the full path that begins with the connection id.
   */
  public PhpRemoteSdkAdditionalData(@NotNull final String interpreterPath) {
    this();
    setInterpreterPath(interpreterPath);
  }

  @NotNull
  public static Condition<PhpSdkAdditionalData> getRemoteSdkFilter() {
    return ourRemoteSdkFilter;
  }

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

  /**
   * Runs the case that matches the currently selected connection type.
   */
  public void switchOnConnectionType(CredentialsCase... cases) {
    myRemoteConnectionCredentialsWrapper.switchType(cases);
  }

  @NotNull
  public String getRemoteConnectionPresentableName() {
    final Ref<String> result = Ref.create();
    // Each PhpCredentialsContribution becomes a case, and only the case for the current connection
    // type stores its name in the Ref.
    switchOnConnectionType(new LanguageCaseCollector<PhpCredentialsContribution>() {
      @Override
      protected void processLanguageContribution(PhpCredentialsContribution languageContribution, Object credentials) {
        result.set(languageContribution.getConnectionPresentableName(credentials));
      }
    }.collectCases(PhpCredentialsContribution.class));
    return result.get();
  }

  /**
   * Copies the connection credentials first and then the stored properties, then adds this
   * object's flags and derived SDK id, so the snapshot matches this object when it is created.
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

  @Override
  @Nullable
  public String getPathToExecutable(final String homePath) {
    return getInterpreterPath();
  }

  @Override
  @NotNull
  public String suggestName(@Nullable PhpInfo phpInfo) {
    Ref<String> result = Ref.create();
    switchOnConnectionType(new LanguageCaseCollector<PhpCredentialsContribution>() {
      @Override
      protected void processLanguageContribution(PhpCredentialsContribution languageContribution, Object credentials) {
        result.set(languageContribution.suggestName(credentials, phpInfo));
      }
    }.collectCases(PhpCredentialsContribution.class));
    // If the matching contribution suggested nothing, for example when the inherited suggestion is
    // "X", the result becomes "Remote X".
    if (!result.isNull()) return result.get();
    return NAME_PREFIX + super.suggestName(phpInfo);
  }

  public String getInterpreterPath() {
    return myRemoteSdkProperties.getInterpreterPath();
  }

  @Override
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
    myTypeData = typeData;
  }

  public boolean isHelpersVersionChecked() {
    return myRemoteSdkProperties.isHelpersVersionChecked();
  }

  public void setHelpersVersionChecked(boolean helpersVersionChecked) {
    myRemoteSdkProperties.setHelpersVersionChecked(helpersVersionChecked);
  }

  /**
   * Always throws, because getSdkId computes the id from the connection and the interpreter path.
   */
  @Override
  public void setSdkId(String sdkId) {
    throw new IllegalStateException("sdkId in this class is constructed based on fields, so it can't be set");
  }

  @Override
  public String getSdkId() {
    // SDK ID is constructed uniquely based on some fields
    return constructSdkID(myRemoteConnectionCredentialsWrapper, myRemoteSdkProperties);
  }

  /**
   * Concatenates without a separator: connection id "A" and interpreter path "/usr/bin/php" give
   * "A/usr/bin/php".
   */
  private static String constructSdkID(@NotNull RemoteConnectionCredentialsWrapper remoteConnectionCredentialsWrapper,
                                       @NotNull RemoteSdkPropertiesHolder properties) {
    return remoteConnectionCredentialsWrapper.getId() + properties.getInterpreterPath();
  }

  /**
   * Uses the same scheme as the SDK id; passing the current interpreter path returns the same
   * string as getSdkId.
   */
  @NotNull
  public String constructFullInterpreterPath(@NotNull String exePath) {
    return myRemoteConnectionCredentialsWrapper.getId() + exePath;
  }

  @Override
  public boolean isInitialized() {
    return myInitialized;
  }

  public void setInitialized(boolean initialized) {
    myInitialized = initialized;
  }

  @Override
  public boolean isValid() {
    return myRemoteSdkProperties.isValid();
  }

  @Override
  public void setValid(boolean valid) {
    myRemoteSdkProperties.setValid(valid);
  }

  public boolean isRunAsRootViaSudo() {
    return myRemoteSdkProperties.isRunAsRootViaSudo();
  }

  public void setRunAsRootViaSudo(boolean runAsRootViaSudo) {
    myRemoteSdkProperties.setRunAsRootViaSudo(runAsRootViaSudo);
  }

  /**
   * Delegates to a freshly built producer, like the other credential methods below.
   */
  @Deprecated
  @Override
  public RemoteSdkCredentials getRemoteSdkCredentials() throws InterruptedException, ExecutionException {
    return getProducer().getRemoteSdkCredentials();
  }

  @Override
  public RemoteSdkCredentials getRemoteSdkCredentials(@Nullable Project project,
                                                      boolean allowSynchronousInteraction) throws InterruptedException, ExecutionException {
    return getProducer().getRemoteSdkCredentials(project, allowSynchronousInteraction);
  }

  @Override
  public RemoteSdkCredentials getRemoteSdkCredentials(boolean allowSynchronousInteraction) throws InterruptedException, ExecutionException {
    return getProducer().getRemoteSdkCredentials(allowSynchronousInteraction);
  }

  /**
   * Compares only the connection credentials and ignores the interpreter path, properties and type
   * data; data must not be null.
   */
  public boolean connectionEquals(PhpRemoteSdkAdditionalData data) {
    return myRemoteConnectionCredentialsWrapper.equals(data.myRemoteConnectionCredentialsWrapper);
  }

  public Object getRemoteSdkDataKey() {
    return myRemoteConnectionCredentialsWrapper.getConnectionKey();
  }

  @Override
  public void produceRemoteSdkCredentials(@NotNull Consumer<RemoteSdkCredentials> remoteSdkCredentialsConsumer) {
    getProducer().produceRemoteSdkCredentials(remoteSdkCredentialsConsumer);
  }

  @Override
  public void produceRemoteSdkCredentials(boolean allowSynchronousInteraction,
                                          @NotNull Consumer<RemoteSdkCredentials> remoteSdkCredentialsConsumer) {
    getProducer().produceRemoteSdkCredentials(allowSynchronousInteraction, remoteSdkCredentialsConsumer);
  }

  @Override
  public void produceRemoteSdkCredentials(@Nullable Project project,
                                          boolean allowSynchronousInteraction,
                                          @NotNull Consumer<RemoteSdkCredentials> remoteSdkCredentialsConsumer) {
    getProducer().produceRemoteSdkCredentials(project, allowSynchronousInteraction, remoteSdkCredentialsConsumer);
  }

  @Nullable
  @Override
  public @NlsContexts.DialogMessage String validate(@Nullable final Project project, @Nullable final JComponent parent) {
    final Ref<@Nls String> error = Ref.create();
    // The contribution for the current connection type validates its credentials first.
    myRemoteConnectionCredentialsWrapper.switchType(new LanguageCaseCollector<PhpCredentialsContribution>() {
      @Override
      protected void processLanguageContribution(PhpCredentialsContribution languageContribution, Object credentials) {
        error.set(languageContribution.validate(project, credentials));
      }
    }.collectCases(PhpCredentialsContribution.class));

    // Checks run in order: a credentials error wins, then an empty interpreter path, then the
    // inherited validation.
    if (StringUtil.isNotEmpty(error.get())) return error.get();
    if (StringUtil.isEmpty(getInterpreterPath())) {
      return PhpBundle.message("validation.value.is.not.specified.or.invalid", REMOTE_INTERPRETER);
    }

    return super.validate(project, parent);
  }

  @NotNull
  @Override
  public PhpInterpreterDecorator getDecorator() {
    return PhpRemoteInterpreterDecorator.INSTANCE;
  }

  @Override
  public void save(@NotNull Element rootElement) {
    // Base settings go directly into rootElement, while all remote settings go into one
    // "remote_data" child.
    super.save(rootElement);
    Element data = new Element("remote_data");
    myRemoteSdkProperties.save(data);
    saveTypeData(this, data);
    rootElement.addContent(data);
    // Credentials are written after the element is attached; because the same element object is
    // used, they are still saved within it.
    myRemoteConnectionCredentialsWrapper.save(data);
  }

  /**
   * The interpreter's home path is the full path (connection id followed by interpreter path), so
   * only the interpreter part is passed to the constructor.
   */
  @NotNull
  public static PhpRemoteSdkAdditionalData loadRemote(@NotNull final PhpInterpreter interpreter,
                                                      @Nullable final Element element,
                                                      @Nullable Project project) {
    String path = interpreter.getHomePath();
    assert path != null;

    final PhpRemoteSdkAdditionalData data = new PhpRemoteSdkAdditionalData(RemoteSdkCredentialsHolder.getInterpreterPathFromFullPath(path));
    // Base settings are loaded even when element is null; in that case nothing else is read.
    load(data, element);
    if (element != null) {
      final Element remoteDataElement = element.getChild("remote_data");
      // Credentials are read using the full home path together with the "remote_data" child, which
      // may be null.
      CredentialsManager.getInstance().loadCredentials(path, remoteDataElement, data);
      CredentialsManager.updateOutdatedSdk(data, project);
      RemoteSdkUtil.fullyLoadCredentials(data, project);
      if (remoteDataElement != null) {
        // Properties loaded here can replace the interpreter path taken from the home path.
        data.myRemoteSdkProperties.load(remoteDataElement);
        data.myTypeData = loadTypeData(data, remoteDataElement);
      }
    }

    return data;
  }

  /**
   * If the process manager throws, no "type_data" element is written and save still completes.
   */
  private static void saveTypeData(@NotNull PhpRemoteSdkAdditionalData data, @NotNull Element element) {
    try {
      final Element typeData = PhpRemoteProcessManager.getInstance(data).saveDataType("type_data", data);
      if (typeData != null) {
        element.addContent(typeData);
      }
    }
    catch (ExecutionException ignored) {
    }
  }

  @Nullable
  private static PhpRemoteSdkTypeData loadTypeData(@NotNull PhpRemoteSdkAdditionalData data, @NotNull Element element) {
    try {
      // A missing "type_data" child is passed on as null to loadDataType.
      final Element child = element.getChild("type_data");
      return PhpRemoteProcessManager.getInstance(data).loadDataType(data, child);
    }
    catch (ExecutionException e) {
      return null;
    }
  }

  @Override
  @NotNull
  public PhpRemoteSdkAdditionalData copy() {
    // The no-argument constructor is used because copyToRemote sets the interpreter path through
    // the properties copy.
    PhpRemoteSdkAdditionalData copy = new PhpRemoteSdkAdditionalData();
    copyToRemote(copy);
    return copy;
  }

  public void copyToRemote(@NotNull PhpRemoteSdkAdditionalData copy) {
    // Copies base settings first, then the flag, the properties and the credentials stored under
    // the current connection type's key.
    copyTo(copy);
    copy.myInitialized = myInitialized;
    myRemoteSdkProperties.copyTo(copy.myRemoteSdkProperties);
    copy.setCredentials(this.myRemoteConnectionCredentialsWrapper.getRemoteConnectionType().getCredentialsKey(),
                        this.myRemoteConnectionCredentialsWrapper.getCredentials());
    // The same type data object is assigned, so the original and the copy share it.
    copy.setTypeData(getTypeData());
  }

  public String toPresentablePath() {
    // For connection id "A" and path "/usr/bin/php" this gives "[A]:/usr/bin/php".
    return "[" + myRemoteConnectionCredentialsWrapper.getId() + "]:" + myRemoteSdkProperties.getInterpreterPath();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Requires the exact same class, so an instance of a subclass never equals an instance of this
    // class.
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;
    PhpRemoteSdkAdditionalData data = (PhpRemoteSdkAdditionalData)o;
    return Objects.equals(myRemoteConnectionCredentialsWrapper, data.myRemoteConnectionCredentialsWrapper) &&
           Objects.equals(myRemoteSdkProperties, data.myRemoteSdkProperties) &&
           Objects.equals(myTypeData, data.myTypeData);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal objects have equal hash codes.
    return Objects.hash(super.hashCode(), myRemoteConnectionCredentialsWrapper, myRemoteSdkProperties, myTypeData);
  }
}
