/*
 * Represents a configured PHP interpreter as an SDK entry that is serialized under an interpreter
 * tag with id, name and home attributes, while derived and extra values are kept out of
 * serialization by Transient. The debugger id and configuration options are stored in a
 * PhpSdkAdditionalData object. getPhpSdkAdditionalData creates and attaches that object on first
 * access if the SDK holds none or holds data of another type. The id is generated lazily as a
 * random UUID, clone copies id, name, home and a clone of that data, and interpreters are ordered
 * by name.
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

  private String myId;

  public PhpInterpreter( ) {
    super("", PhpSdkType.getInstance());
  }

  @NotNull
  public static String getNextId() {
    String id = UUID.randomUUID().toString();
    return id;
  }

  @Attribute("id")
  @NotNull
  public String getId() {
    // Lazily assigning a random UUID gives an instance a stable id after the first call even if
    // none was set or deserialized; setId(null) makes the next call generate a new one.
    if (myId == null) {
      myId = getNextId();
    }
    return myId;
  }

  public void setId(String id) {
    myId = id;
  }


  @Override
  @Attribute("name")
  @NotNull
  public String getName() {
    String name = super.getName();
    return name;
  }


  @Override
  @Attribute("home")
  @Nullable
  public String getHomePath() {
    return super.getHomePath();
  }

  @Transient
  public String getPathToPhpExecutable() {
    String home = getHomePath();
    try {
      // Falls back to the home path itself when no binary is found there or the lookup throws
      // ExecutionException.
      VirtualFile phpBinary = PhpCommandSettingsBuilder.findPhpBinary(home);
      if (phpBinary == null) return home;
      return phpBinary.getPresentableUrl();
    }
    catch (ExecutionException e) {
      return home;
    }
  }

  @Transient
  @Nullable
  public String getDebuggerId() {
    return getPhpSdkAdditionalData().getDebuggerId();
  }

  public void setDebuggerId(String id) {
    getPhpSdkAdditionalData().setDebuggerId(id);
  }

  @Transient
  @NotNull
  public List<PhpConfigurationOptionData> getConfigurationOptions() {
    List<PhpConfigurationOptionData> list = getPhpSdkAdditionalData().getConfigurationOptions();
    return list;
  }

  public void setConfigurationOptions(@NotNull List<PhpConfigurationOptionData> list) {
    getPhpSdkAdditionalData().setConfigurationOptions(list);
  }


  @Override
  @Transient
  public String getVersionString() {
    return super.getVersionString();
  }

  @NotNull
  public PhpSdkAdditionalData getPhpSdkAdditionalData() {
    SdkAdditionalData sdkAdditionalData = super.getSdkAdditionalData();
    // Absent data, or data of another type, is replaced by a fresh PhpSdkAdditionalData, so this
    // getter can change the SDK's state and discards that other data.
    if (sdkAdditionalData instanceof PhpSdkAdditionalData) {
      PhpSdkAdditionalData data = (PhpSdkAdditionalData)sdkAdditionalData;
      return data;
    }

    PhpSdkAdditionalData result = new PhpSdkAdditionalData();
    setSdkAdditionalData(result);
    return result;
  }

  public boolean isRemote( ) {
    // True only when the PHP data object is also a RemoteSdkAdditionalData; calling this may
    // attach empty data as a side effect.
    return getPhpSdkAdditionalData() instanceof RemoteSdkAdditionalData;
  }

  @Transient
  @Override
  public SdkAdditionalData getSdkAdditionalData() {
    return super.getSdkAdditionalData();
  }


  @NotNull
  @Override
  public PhpInterpreter clone() {
    final PhpInterpreter that = new PhpInterpreter();

    that.setId(this.getId());
    that.setName(this.getName());
    that.setHomePath(this.getHomePath());
    // The copy gets its own cloned data object instead of sharing this instance's one.
    that.setSdkAdditionalData(getPhpSdkAdditionalData().clone());

    return that;
  }

  @Override
  public int compareTo(@NotNull final PhpInterpreter o) {
    // Uses String.compareTo, so the order is case-sensitive.
    return getName().compareTo(o.getName());
  }
}
