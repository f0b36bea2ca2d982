// Stand-in for the IDE platform's ProjectJdkImpl: a configured SDK with its name, home path, version and extra data.
package com.intellij.openapi.projectRoots.impl;

import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.projectRoots.SdkTypeId;

/**
 * Holds an SDK's name, type, home path, version and extra data, with no class or source roots,
 * unlike the IDE's class.
 */
public class ProjectJdkImpl implements Sdk, Cloneable {
  private String myName;
  private final SdkTypeId mySdkType;
  private String myHomePath;
  private String myVersionString;
  private SdkAdditionalData myAdditionalData;

  public ProjectJdkImpl(String name, SdkTypeId sdkType) {
    myName = name;
    mySdkType = sdkType;
  }

  public ProjectJdkImpl(String name, SdkTypeId sdkType, String homePath, String version) {
    this(name, sdkType);
    myHomePath = homePath;
    myVersionString = version;
  }

  @Override
  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  @Override
  public String getHomePath() {
    return myHomePath;
  }

  public void setHomePath(String homePath) {
    myHomePath = homePath;
  }

  public String getVersionString() {
    return myVersionString;
  }

  public void setVersionString(String versionString) {
    myVersionString = versionString;
  }

  @Override
  public SdkTypeId getSdkType() {
    return mySdkType;
  }

  @Override
  public SdkAdditionalData getSdkAdditionalData() {
    return myAdditionalData;
  }

  public void setSdkAdditionalData(SdkAdditionalData data) {
    myAdditionalData = data;
  }

  @Override
  public ProjectJdkImpl clone() {
    ProjectJdkImpl copy = new ProjectJdkImpl(myName, mySdkType, myHomePath, myVersionString);
    copy.myAdditionalData = myAdditionalData;
    return copy;
  }
}
