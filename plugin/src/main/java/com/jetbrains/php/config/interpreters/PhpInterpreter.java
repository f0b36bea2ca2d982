/*
 * Represents a PHP interpreter as a platform SDK entry whose PHP-specific settings live in an
 * attached PhpSdkAdditionalData object. Each interpreter carries an id, a random UUID by default,
 * and keeps that id stamped on its additional data: the constructor, setId and
 * setSdkAdditionalData all push it across. The debugger, executable and option accessors delegate
 * to the additional data, which getPhpSdkAdditionalData creates and attaches on first use when
 * none of that type is present. Only the name, home and id are XML attributes; the other accessors
 * are marked transient.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.projectRoots.impl.ProjectJdkImpl;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("interpreter")
public class PhpInterpreter extends ProjectJdkImpl implements Comparable<PhpInterpreter> {
  /**
   * The field initializer runs before the constructor body, so the id is already set when the
   * constructor first stamps it.
   */
  private String myId = getNextId();
  private boolean myIsProjectLevel;

  public PhpInterpreter() {
    super("", PhpSdkType.getInstance());

    getPhpSdkAdditionalData().setInterpreterId(myId);
  }

  @NotNull
  public static String getNextId() {
    return UUID.randomUUID().toString();
  }

  @Attribute("id")
  @NotNull
  public String getId() {
    // Generates a new id if setId was given null, so the serialized id attribute is never null.
    if (myId == null) {
      setId(getNextId());
    }

    return myId;
  }

  public void setId(String id) {
    myId = id;

    getPhpSdkAdditionalData().setInterpreterId(myId);
  }

  @Transient
  public boolean isProjectLevel() {
    return myIsProjectLevel;
  }

  public void setIsProjectLevel(boolean isProjectLevel) {
    myIsProjectLevel = isProjectLevel;
  }

  @Attribute("name")
  @NotNull
  @Override
  public String getName() {
    return super.getName();
  }

  @Attribute("home")
  @Nullable
  @Override
  public String getHomePath() {
    return super.getHomePath();
  }

  @Transient
  @Nullable
  public String getPathToPhpExecutable() {
    String homePath = getHomePath();
    // Uses the executable path that the additional data derives from the home; if that is null or
    // empty, it falls back to the home path itself.
    String exe = getPhpSdkAdditionalData().getPathToExecutable(homePath);
    if (StringUtil.isNotEmpty(exe)) {
      return exe;
    }
    return homePath;
  }

  @Transient
  @Nullable
  public String getDebuggerId() {
    return getPhpSdkAdditionalData().getDebuggerId();
  }

  public void setDebuggerId(String debuggerId) {
    getPhpSdkAdditionalData().setDebuggerId(debuggerId);
  }

  @Transient
  @Nullable
  public String getDebuggerExtension() {
    return getPhpSdkAdditionalData().getDebuggerExtension();
  }

  public void setDebuggerExtension(@Nullable String debuggerExtension) {
    getPhpSdkAdditionalData().setDebuggerExtension(debuggerExtension);
  }

  @Override
  public void setSdkAdditionalData(SdkAdditionalData data) {
    super.setSdkAdditionalData(data);

    // Restamps this interpreter's id on the data just set, so data cloned from another interpreter
    // ends up carrying this interpreter's id.
    getPhpSdkAdditionalData().setInterpreterId(getId());
  }

  @Transient
  @NotNull
  public List<PhpConfigurationOptionData> getConfigurationOptions() {
    return getPhpSdkAdditionalData().getConfigurationOptions();
  }

  public void setConfigurationOptions(@NotNull List<PhpConfigurationOptionData> configurationOptions) {
    getPhpSdkAdditionalData().setConfigurationOptions(configurationOptions);
  }

  @Override
  @Transient
  public String getVersionString() {
    return super.getVersionString();
  }

  @NotNull
  public PhpSdkAdditionalData getPhpSdkAdditionalData() {
    final SdkAdditionalData sdkAdditionalData = super.getSdkAdditionalData();
    if (sdkAdditionalData instanceof PhpSdkAdditionalData) {
      PhpSdkAdditionalData phpSdkAdditionalData = (PhpSdkAdditionalData)sdkAdditionalData;
      return phpSdkAdditionalData;
    }
    else {
      // When no data, or data of another type, is attached, a fresh object replaces it;
      // setSdkAdditionalData also stamps the interpreter id on it.
      final PhpSdkAdditionalData phpSdkAdditionalData = new PhpSdkAdditionalData();
      setSdkAdditionalData(phpSdkAdditionalData);
      return phpSdkAdditionalData;
    }
  }

  public boolean isRemote() {
    // True when the attached data is also a RemoteSdkAdditionalData.
    return getPhpSdkAdditionalData() instanceof RemoteSdkAdditionalData;
  }

  @Transient
  @Override
  public SdkAdditionalData getSdkAdditionalData() {
    return super.getSdkAdditionalData();
  }

  @NotNull
  @SuppressWarnings("CloneDoesntCallSuperClone")
  @Override
  public PhpInterpreter clone() {
    PhpInterpreter interpreter = new PhpInterpreter();

    // Keeps the same id and project-level flag, so the clone stands for the same interpreter; the
    // cloned data is restamped with that id.
    interpreter.setId(getId());
    interpreter.setIsProjectLevel(isProjectLevel());
    interpreter.setName(getName());
    interpreter.setHomePath(getHomePath());
    interpreter.setSdkAdditionalData(getPhpSdkAdditionalData().clone());

    return interpreter;
  }

  @Override
  public int compareTo(@NotNull PhpInterpreter o) {
    return getName().compareTo(o.getName());
  }

  @NotNull
  public PhpInterpreter copy() {
    // Unlike clone, this keeps the new random id from the constructor and leaves the project-level
    // flag false, so the result is a separate interpreter with the same name, home and settings.
    final PhpInterpreter interpreter = new PhpInterpreter();
    interpreter.setName(getName());
    interpreter.setHomePath(getHomePath());
    interpreter.setSdkAdditionalData(getPhpSdkAdditionalData().clone());
    return interpreter;
  }
}
