/*
 * Models a PHP interpreter as an XML-serializable bean that can be copied and sorted by name. It
 * holds a name, a home directory, a debugger id and a list of name/value configuration options.
 * Options are value objects, and the public accessors copy them one by one on the way in and out,
 * so a caller who edits a returned list never changes the interpreter. A separate serialized
 * accessor pair exposes the stored list itself to the XML binding, which writes each option as a
 * configuration_option element with name and value attributes.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.AbstractCollection;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.php.config.PhpCommandLineCommand;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents PHP interpreter configuration. Supposed to be loaded/saved to XML and thus requires its serialization not to be broken.
 */
@Tag("interpreter")
public class PhpInterpreter implements Cloneable, Comparable<PhpInterpreter> {
  @Tag("configuration_option")
  public static class ConfigurationOption implements Cloneable {
    /**
     * Shared mapper that cloneConfigurationOptions applies to copy each option.
     */
    private static final Function<ConfigurationOption, ConfigurationOption> CLONE_FUNCTION = new Function<ConfigurationOption, ConfigurationOption>() {
      @Override
      public ConfigurationOption fun(ConfigurationOption configurationOption) {
        return configurationOption.clone();
      }
    };

    @NotNull
    private String myName = "";
    @NotNull
    private String myValue = "";

    @NotNull
    @Attribute("name")
    public String getName() {
      return myName;
    }

    public void setName(@NotNull String name) {
      myName = name;
    }

    @NotNull
    @Attribute("value")
    public String getValue() {
      return myValue;
    }

    public void setValue(@NotNull String value) {
      myValue = value;
    }

    @Override
    public ConfigurationOption clone() {
      ConfigurationOption configurationOption = new ConfigurationOption();
      configurationOption.setName(myName);
      configurationOption.setValue(myValue);
      return configurationOption;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ConfigurationOption that = (ConfigurationOption)o;

      if (!myName.equals(that.myName)) return false;
      if (!myValue.equals(that.myValue)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = myName.hashCode();
      result = 31 * result + myValue.hashCode();
      return result;
    }
  }

  private String myName = "";
  private String myHome = null;
  /**
   * Default used when no debugger_id attribute is stored.
   */
  private String myDebuggerId = "php.debugger.XDebug";
  @NotNull
  private List<ConfigurationOption> myConfigurationOptions = new ArrayList<ConfigurationOption>();

  @Attribute("name")
  @NotNull
  public String getName() {
    return myName;
  }

  public void setName(@NotNull String name) {
    myName = name;
  }

  @Attribute("home")
  @Nullable
  public String getHome() {
    return myHome;
  }

  public void setHome(@Nullable String path) {
    // An empty string is stored as null, so a blank home and no home read back the same way.
    myHome = StringUtil.nullize(path);
  }

  @Attribute("debugger_id")
  @NotNull
  public String getDebuggerId() {
    return myDebuggerId;
  }

  public void setDebuggerId(@NotNull String debuggerId) {
    myDebuggerId = debuggerId;
  }

  @Transient
  @NotNull
  public List<ConfigurationOption> getConfigurationOptions() {
    return cloneConfigurationOptions(myConfigurationOptions);
  }

  public void setConfigurationOptions(@NotNull List<ConfigurationOption> configurationOptions) {
    myConfigurationOptions = cloneConfigurationOptions(configurationOptions);
  }

  @Tag("configuration_options")
  @AbstractCollection(surroundWithTag = false)
  @NotNull
  public List<ConfigurationOption> getSerializedConfigurationOptions() {
    return myConfigurationOptions;
  }

  public void setSerializedConfigurationOptions(@NotNull List<ConfigurationOption> configurationOptions) {
    myConfigurationOptions = configurationOptions;
  }

  @Nullable
  public static VirtualFile getPhpBinary(@Nullable String phpHome) {
    try {
      // Returns null instead of throwing when the binary lookup fails, so callers only need a null
      // check.
      return PhpCommandLineCommand.findPhpBinary(phpHome);
    }
    catch (ExecutionException e) {
      return null;
    }
  }

  @Override
  public PhpInterpreter clone() {
    PhpInterpreter interpreter = new PhpInterpreter();
    interpreter.myName = myName;
    interpreter.myHome = myHome;
    interpreter.myDebuggerId = myDebuggerId;
    // Using the setter gives the clone its own copy of each option rather than a shared list.
    interpreter.setConfigurationOptions(myConfigurationOptions);
    return interpreter;
  }

  @Override
  public int compareTo(PhpInterpreter o) {
    // Orders by name alone, case-sensitively, using String.compareTo.
    return myName.compareTo(o.getName());
  }

  @NotNull
  public static List<ConfigurationOption> cloneConfigurationOptions(@NotNull List<ConfigurationOption> configurationOptions) {
    // Copies each element, so the result shares no option objects with the input; an empty input
    // gives an empty list.
    return ContainerUtil.map(configurationOptions, ConfigurationOption.CLONE_FUNCTION);
  }
}
