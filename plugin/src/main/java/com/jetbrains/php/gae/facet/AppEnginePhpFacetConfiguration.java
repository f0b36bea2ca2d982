/*
 * Holds the settings of the App Engine PHP facet (project root, SDK folder, Python path, login
 * email and password, and two OAuth2 flags) and stores them in a JDOM element. readExternal and
 * writeExternal use the same field keys, so what one writes the other reads back, with the
 * password passed through PasswordUtil in both directions. An instance is either built by
 * fromProjectDirectory or filled by readExternal and then changed through its setters.
 * hasCredentials reports whether OAuth2 or an email and password pair is set.
 */
package com.jetbrains.php.gae.facet;

import com.intellij.facet.FacetConfiguration;
import com.intellij.facet.ui.FacetEditorContext;
import com.intellij.facet.ui.FacetEditorTab;
import com.intellij.facet.ui.FacetValidatorsManager;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.PasswordUtil;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;

/**
 * Google App Engine for PHP Facet Configuration class.
 *
 */
public class AppEnginePhpFacetConfiguration implements FacetConfiguration {
  /**
   * Each field is stored under one of these keys; readExternal and writeExternal must use the same
   * key for a value to survive a save and load.
   */
  @NonNls private static final String ATTR_ROOT_FOLDER = "rootFolder";
  @NonNls private static final String ATTR_SDK_FOLDER = "sdkFolder";
  @NonNls private static final String ATTR_PYTHON_PATH = "pythonPath";
  @NonNls private static final String ATTR_EMAIL = "email";
  @NonNls private static final String ATTR_PASSWORD = "gp";
  @NonNls private static final String ATTR_OAUTH2 = "oauth2";
  @NonNls private static final String ATTR_NO_CACHE_OAUTH2 = "nocache";

  private String myProjectRoot;

  private VirtualFile myProjectRootFolderFile;
  private String myPythonPath;
  private String mySdkFolder;
  private String myEmail;
  private String myPassword;
  /**
   * New instances default to true, but readExternal sets this to false when the stored element has
   * no oauth2 field.
   */
  private boolean myOAuth2 = true;
  private boolean myNoCacheOAuth2;

  public FacetEditorTab[] createEditorTabs(final FacetEditorContext facetEditorContext,
                                           final FacetValidatorsManager facetValidatorsManager) {
    // Returning an empty array means the facet has no settings tabs of its own.
    return new FacetEditorTab[0];
  }

  public void readExternal(final Element element) throws InvalidDataException {
    myProjectRoot = JDOMExternalizerUtil.readField(element, ATTR_ROOT_FOLDER);
    mySdkFolder = JDOMExternalizerUtil.readField(element, ATTR_SDK_FOLDER);
    myPythonPath = JDOMExternalizerUtil.readField(element, ATTR_PYTHON_PATH);
    myEmail = JDOMExternalizerUtil.readField(element, ATTR_EMAIL);
    final String encodedPassword = JDOMExternalizerUtil.readField(element, ATTR_PASSWORD);
    // A missing field leaves the password null instead of decoding it, so writeExternal skips it
    // again on the next save.
    myPassword = encodedPassword == null ? null : PasswordUtil.decodePassword(encodedPassword);
    // Only the exact text "true" sets a flag; a missing field or other text, such as "TRUE", gives
    // false.
    myOAuth2 = "true".equals(JDOMExternalizerUtil.readField(element, ATTR_OAUTH2));
    myNoCacheOAuth2 = "true".equals(JDOMExternalizerUtil.readField(element, ATTR_NO_CACHE_OAUTH2));
  }

  public void writeExternal(final Element element) throws WriteExternalException {
    JDOMExternalizerUtil.writeField(element, ATTR_ROOT_FOLDER, myProjectRoot);
    JDOMExternalizerUtil.writeField(element, ATTR_SDK_FOLDER, mySdkFolder);
    JDOMExternalizerUtil.writeField(element, ATTR_PYTHON_PATH, myPythonPath);
    // Email and password are written only when set, so a null value becomes an absent field, which
    // readExternal reads back as null.
    if (myEmail != null) {
      JDOMExternalizerUtil.writeField(element, ATTR_EMAIL, myEmail);
    }
    if (myPassword != null) {
      JDOMExternalizerUtil.writeField(element, ATTR_PASSWORD, PasswordUtil.encodePassword(myPassword));
    }
    // String.valueOf yields "true" or "false", which matches the literal test in readExternal.
    JDOMExternalizerUtil.writeField(element, ATTR_OAUTH2, String.valueOf(myOAuth2));
    JDOMExternalizerUtil.writeField(element, ATTR_NO_CACHE_OAUTH2, String.valueOf(myNoCacheOAuth2));
  }

  public String getProjectRoot() {
    return myProjectRoot;
  }

  public void setProjectRoot(final String projectRoot) {
    myProjectRoot = projectRoot;
  }

  public String getSdkFolder() {
    return mySdkFolder;
  }

  public void setSdkFolder(final String sdkFolder) {
    mySdkFolder = sdkFolder;
  }

  public String getPythonPath() {
    return myPythonPath;
  }

  public void setPythonPath(final String pythonPath) {
    myPythonPath = pythonPath;
  }

  public String getEmail() {
    return myEmail;
  }

  public void setEmail(final String email) {
    myEmail = email;
  }

  public String getPassword() {
    return myPassword;
  }

  public void setPassword(final String password) {
    myPassword = password;
  }

  public boolean isOAuth2() {
    return myOAuth2;
  }

  public void setOAuth2(final boolean OAuth2) {
    myOAuth2 = OAuth2;
  }

  public boolean isNoCacheOAuth2() {
    return myNoCacheOAuth2;
  }

  public void setNoCacheOAuth2(final boolean OAuth2) {
    myNoCacheOAuth2 = OAuth2;
  }

  /**
   * Only the project root is set, from the directory's path; the other fields keep their defaults,
   * so OAuth2 starts enabled.
   */
  public static AppEnginePhpFacetConfiguration fromProjectDirectory(final VirtualFile baseDir) {
    AppEnginePhpFacetConfiguration configuration = new AppEnginePhpFacetConfiguration();
    configuration.setProjectRoot(baseDir.getPath());
    return configuration;
  }

  public boolean hasCredentials() {
      // With OAuth2 on, email and password are not checked at all.
      if (myOAuth2) {
          return true;
      }
      // Both values must be non-empty: with OAuth2 off, email "a" and an empty password give
      // false.
      return !StringUtil.isEmpty(myEmail) && !StringUtil.isEmpty(myPassword);
  }
}
