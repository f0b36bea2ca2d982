/*
 * Represents a PHP interpreter as an SDK entry, serialized under the "interpreter" tag with id,
 * name and home attributes. The PHP-specific settings live in a PhpSdkAdditionalData object that
 * is attached on first access: debugger id, configuration options, and whether the interpreter is
 * remote. clone keeps the interpreter's identity, while copy yields a new interpreter with the
 * same settings.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.projectRoots.impl.ProjectJdkImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("interpreter")
public class PhpInterpreter extends ProjectJdkImpl implements Comparable<PhpInterpreter> {
  /**
   * Stays null until getId first runs; after that the id keeps the same value.
   */
  private String myId;
  private boolean myIsProjectLevel;

  public PhpInterpreter() {
    super("", PhpSdkType.getInstance());
  }

  @NotNull
  public static String getNextId() {
    return UUID.randomUUID().toString();
  }

  @Attribute("id")
  @NotNull
  public String getId() {
    // The id is generated on first read and stored, so later reads and serialization see the same
    // value.
    if (myId == null) {
      myId = getNextId();
    }
    //noinspection ConstantConditions
    return myId;
  }

  public void setId(String id) {
    myId = id;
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
    //noinspection ConstantConditions
    return super.getName();
  }

  @Attribute("home")
  @Nullable
  @Override
  public String getHomePath() {
    return super.getHomePath();
  }

  /**
   * Resolves the executable through findPhpBinary. If that lookup throws, it falls back to the raw
   * home path, which can be null.
   */
  @Transient
  public String getPathToPhpExecutable() {
    final String path = getHomePath();
    try {
      VirtualFile binary = PhpCommandSettingsBuilder.findPhpBinary(path);
      if (binary == null) {
        return path;
      }
      return binary.getPresentableUrl();
    } catch (ExecutionException e) {
      return path;
    }
  }

  @Transient
  @Nullable
  public String getDebuggerId() {
    // Reading goes through getPhpSdkAdditionalData, so it may attach empty PHP data as a side
    // effect.
    return getPhpSdkAdditionalData().getDebuggerId();
  }

  public void setDebuggerId(String debuggerId) {
    getPhpSdkAdditionalData().setDebuggerId(debuggerId);
  }

  @Transient
  @NotNull
  public List<PhpConfigurationOptionData> getConfigurationOptions() {
    //noinspection ConstantConditions
    return getPhpSdkAdditionalData().getConfigurationOptions();
  }

  public void setConfigurationOptions(@NotNull List<PhpConfigurationOptionData> configurationOptions) {
    getPhpSdkAdditionalData().setConfigurationOptions(configurationOptions);
  }

  @Transient
  @Override
  public String getVersionString() {
    return super.getVersionString();
  }

  /**
   * Any data that is not PHP data, including null, is replaced by a new empty PhpSdkAdditionalData
   * that is stored on the SDK. Previous non-PHP data is therefore dropped, and later calls return
   * the stored instance.
   */
  @NotNull
  public PhpSdkAdditionalData getPhpSdkAdditionalData() {
    SdkAdditionalData data = super.getSdkAdditionalData();
    if (data instanceof PhpSdkAdditionalData) {
      return (PhpSdkAdditionalData) data;
    } else {
      PhpSdkAdditionalData phpData = new PhpSdkAdditionalData();

      setSdkAdditionalData(phpData);
      return phpData;
    }
  }

  /**
   * Remote means the PHP data is of a type that also implements RemoteSdkAdditionalData.
   */
  public boolean isRemote() {
    return getPhpSdkAdditionalData() instanceof RemoteSdkAdditionalData;
  }

  @Transient
  @Override
  public SdkAdditionalData getSdkAdditionalData() {
    return super.getSdkAdditionalData();
  }

  /**
   * Unlike copy, this carries over the id and the project-level flag, so the result stands for the
   * same interpreter.
   */
  @NotNull
  @Override
  public PhpInterpreter clone() {
    final PhpInterpreter interpreter = copy();
    interpreter.setId(getId());
    interpreter.setIsProjectLevel(isProjectLevel());
    return interpreter;
  }

  /**
   * The copy gets a new random id on its first getId and starts as not project-level.
   */
  @NotNull
  public PhpInterpreter copy() {
    final PhpInterpreter interpreter = new PhpInterpreter();
    interpreter.setName(getName());
    interpreter.setHomePath(getHomePath());
    // The additional data goes through its own clone() instead of being shared by reference.
    interpreter.setSdkAdditionalData(getPhpSdkAdditionalData().clone());
    return interpreter;
  }

  /**
   * Ordering uses the name only, so two interpreters with the same name compare as equal whatever
   * their ids.
   */
  @Override
  public int compareTo(@NotNull PhpInterpreter o) {
    return getName().compareTo(o.getName());
  }
}
