/*
 * Holds what was learned about one PHP interpreter: its version, path separator, debuggers, loaded
 * extensions, ini options, configuration file paths, CLI and CGI binaries, remote host, a warning
 * and a binary type. The xmlb annotations map each property to an XML attribute or tag under a
 * phpinfo element. Most are placed on getters, and the binary type's is on its setter. The
 * transient getters compute derived values and stay out of the XML. Callers fill the object either
 * through the full constructor or through setters, and the include path, short version and
 * presentable string are computed on demand from the stored fields.
 */
package com.jetbrains.php.config.phpInfo;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.MapAnnotation;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.intellij.util.xmlb.annotations.XCollection;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("phpinfo")
public class PhpInfo {

  private static final String DEFAULT_PHP_VERSION = "5.6.0";
  private static final String DEFAULT_PATH_SEPARATOR = ";";

  @NotNull
  private String myVersion = DEFAULT_PHP_VERSION;
  @NotNull
  private String myPathSeparator = DEFAULT_PATH_SEPARATOR;
  @NotNull
  private List<PhpDebuggerInfo> myDebuggers = new SmartList<>();
  @Nullable
  private String myWarning = null;
  @NotNull
  private Set<String> myLoadedExtensions = new HashSet<>();
  @NotNull
  private Map<String, String> myConfigurationOptions = new HashMap<>();
  @Nullable
  private String myRemoteHost = null;
  @NotNull
  private String myConfigurationFile = "";
  @NotNull
  private String myAdditionalPhpIni = "";
  @NotNull
  private String myCliPath = "";
  @Nullable
  private String myCgiPath;
  /**
   * Starts as PHP, yet the constructor and the setter both accept null, so readers of
   * getBinaryType must handle null.
   */
  @Nullable
  private PhpBinaryType myBinaryType = PhpBinaryType.PHP;

  /**
   * Keeps every field default: version 5.6.0, separator ';', empty collections and strings, null
   * CGI path, warning and remote host, and binary type PHP.
   */
  public PhpInfo() {
  }

  /**
   * Debuggers are copied into this object's own list, whereas the extensions set and options map
   * are kept as the very instances passed in, so later changes by the caller show through. A null
   * configuration file, additional ini or CLI path becomes an empty string so those getters stay
   * non-null. The CGI path, remote host, warning and type are stored as given, null included.
   */
  public PhpInfo(@NotNull final String version,
                 @NotNull final String pathSeparator,
                 @NotNull final List<PhpDebuggerInfo> debuggers,
                 @NotNull final Set<String> extensions,
                 @NotNull final Map<String, String> configurationOptions,
                 @Nullable final String configurationFile,
                 @Nullable final String additionalPhpIni,
                 @Nullable final String phpCli,
                 @Nullable final String phpCgi,
                 @Nullable final String remoteHost,
                 @Nullable final String warning,
                 @Nullable final PhpBinaryType type) {
    myVersion = version;
    myPathSeparator = pathSeparator;
    myDebuggers.addAll(debuggers);
    myRemoteHost = remoteHost;
    myLoadedExtensions = extensions;
    myConfigurationFile = StringUtil.notNullize(configurationFile);
    myAdditionalPhpIni = StringUtil.notNullize(additionalPhpIni);
    myCliPath = StringUtil.notNullize(phpCli);
    myCgiPath = phpCgi;
    myConfigurationOptions = configurationOptions;
    myWarning = warning;
    myBinaryType = type;
  }

  @Attribute("version")
  @NotNull
  public String getVersion() {
    return myVersion;
  }

  public void setVersion(@NotNull final String version) {
    myVersion = version;
  }

  /**
   * Cuts the version at the first hyphen, e.g. 8.1.2-dev gives 8.1.2, and a version without a
   * hyphen comes back whole. Being transient, it is never written to XML.
   */
  @Transient
  @NotNull
  public String getShortVersion() {
    String version = getVersion();
    int separator = version.indexOf("-");
    return separator < 0 ? version : version.substring(0, separator);
  }

  @Attribute("path_separator")
  @NotNull
  public String getPathSeparator() {
    return myPathSeparator;
  }

  public void setPathSeparator(@NotNull final String pathSeparator) {
    myPathSeparator = pathSeparator;
  }

  @Tag("configuration_file")
  @NotNull
  public String getConfigurationFile() {
    return myConfigurationFile;
  }

  public void setConfigurationFile(@NotNull String configurationFile) {
    myConfigurationFile = configurationFile;
  }

  @Tag("additional_php_ini")
  @NotNull
  public String getAdditionalPhpIni() {
    return myAdditionalPhpIni;
  }

  public void setAdditionalPhpIni(@NotNull String additionalPhpIni) {
    myAdditionalPhpIni = additionalPhpIni;
  }

  @Attribute("php_cgi")
  @Nullable
  public String getCgiPath() {
    return myCgiPath;
  }

  public void setCgiPath(@Nullable String cgiPath) {
    myCgiPath = cgiPath;
  }

  @Attribute("php_cli")
  @NotNull
  public String getCliPath() {
    return myCliPath;
  }

  public void setCliPath(@NotNull String cliPath) {
    myCliPath = cliPath;
  }

  @XCollection(propertyElementName = "debuggers", elementName = "debuggers")
  @NotNull
  public List<PhpDebuggerInfo> getDebuggers() {
    return myDebuggers;
  }

  public void setDebuggers(@NotNull List<PhpDebuggerInfo> debuggers) {
    myDebuggers = debuggers;
  }

  /**
   * Each extension is written as an extension element whose name attribute holds the value, inside
   * a loaded_extensions element.
   */
  @XCollection(propertyElementName = "loaded_extensions", elementName = "extension", valueAttributeName = "name")
  @NotNull
  public Set<String> getLoadedExtensions() {
    return myLoadedExtensions;
  }

  public void setLoadedExtensions(@NotNull Set<String> loadedExtensions) {
    myLoadedExtensions = loadedExtensions;
  }

  /**
   * Each entry becomes a configuration_option element with the key in its name attribute, and no
   * extra tags wrap the map, key or value.
   */
  @Tag("configuration_options")
  @MapAnnotation(entryTagName = "configuration_option", keyAttributeName = "name",
    surroundWithTag = false, surroundKeyWithTag = false, surroundValueWithTag = false)
  @NotNull
  public Map<String, String> getConfigurationOptions() {
    return myConfigurationOptions;
  }

  public void setConfigurationOptions(@NotNull Map<String, String> configurationOptions) {
    myConfigurationOptions = configurationOptions;
  }

  /**
   * Returns only the text before the first space, e.g. a stored 'host 22' gives 'host'. Null or
   * empty values come back unchanged, and if the split yields nothing the stored value is
   * returned.
   */
  @Attribute("remote_host")
  @Nullable
  public String getRemoteHost() {
    if (StringUtil.isNotEmpty(myRemoteHost)) {
      List<String> split = StringUtil.split(myRemoteHost, " ");
      return split.isEmpty() ? myRemoteHost : split.get(0);
    }
    return myRemoteHost;
  }

  public void setRemoteHost(@NotNull String remoteHost) {
    myRemoteHost = remoteHost;
  }

  @Attribute("warning")
  @Nullable
  public String getWarning() {
    return myWarning;
  }

  public void setWarning(@Nullable String warning) {
    myWarning = warning;
  }

  @Attribute("binary_type")
  public void setBinaryType(@Nullable PhpBinaryType binaryType) {
    myBinaryType = binaryType;
  }

  @Nullable
  public PhpBinaryType getBinaryType() {
    return myBinaryType;
  }

  /**
   * Splits the include_path option by the path separator, e.g. '.;/usr/share/pear' with ';' gives
   * two entries. Without that option the list is empty.
   */
  @Transient
  @NotNull
  public List<String> getIncludePath() {
    final String includePath = myConfigurationOptions.get("include_path");
    return (includePath != null)
           ? StringUtil.split(includePath, getPathSeparator())
           : Collections.emptyList();
  }

  /**
   * Builds e.g. 'PHP 7.4.0 with X, Y' from the version and each debugger's toString in list order.
   * With no debuggers the result is just 'PHP' and the version.
   */
  @NotNull
  public String toPresentableString() {
    StringBuilder result = new StringBuilder("PHP ").append(myVersion);
    if (!myDebuggers.isEmpty()) {
      result.append(" with ");
      for (int i = 0; i < myDebuggers.size(); i++) {
        if (i > 0){
          result.append(", ");
        }
        result.append(myDebuggers.get(i).toString());
      }
    }
    return result.toString();
  }
}
