/*
 * Immutable name and value pair for a PHP configuration option, with a converter from the
 * interpreter's own option type and a list helper built on it. Both fields are non-null strings,
 * and equality and hashing use both fields.
 */
package com.jetbrains.php.run;

import com.intellij.util.NotNullFunction;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.interpreters.PhpInterpreter;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpConfigurationOption {

  /**
   * Copies the name and value of an interpreter option into a new instance; shared and stateless.
   */
  public static final NotNullFunction<PhpInterpreter.ConfigurationOption, PhpConfigurationOption> CONVERTOR =
    new NotNullFunction<PhpInterpreter.ConfigurationOption, PhpConfigurationOption>() {
      @NotNull
      @Override
      public PhpConfigurationOption fun(PhpInterpreter.ConfigurationOption configurationOption) {
        return new PhpConfigurationOption(configurationOption.getName(), configurationOption.getValue());
      }
    };

  @NotNull private final String myName;
  @NotNull private final String myValue;

  public PhpConfigurationOption(@NotNull String name, @NotNull String value) {
    myName = name;
    myValue = value;
  }

  /**
   * Stores the decimal text of the number, so an instance built with 8 equals one built with "8".
   */
  public PhpConfigurationOption(@NotNull String name, final int value) {
    myName = name;
    myValue = String.valueOf(value);
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getValue() {
    return myValue;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PhpConfigurationOption that = (PhpConfigurationOption)o;

    if (!myName.equals(that.myName)) return false;
    if (!myValue.equals(that.myValue)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Standard 31-multiplier combination of name and value hashes.
    int result = myName.hashCode();
    result = 31 * result + myValue.hashCode();
    return result;
  }

  /**
   * Applies CONVERTOR to each element in order, returning a new list of the same size.
   */
  public static List<PhpConfigurationOption> convert(@NotNull List<PhpInterpreter.ConfigurationOption> configurationOptions) {
    return ContainerUtil.map2List(configurationOptions, CONVERTOR);
  }
}
