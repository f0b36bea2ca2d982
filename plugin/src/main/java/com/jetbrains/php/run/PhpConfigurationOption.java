/*
 * Models one PHP configuration option as a name and a value and renders it as a -d command-line
 * argument. CONVERTOR turns PhpConfigurationOptionData into this type, one at a time or for a
 * whole list through convert. Equality compares name and value.
 */
package com.jetbrains.php.run;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.config.interpreters.PhpConfigurationOptionData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Represents PHP config option.
 */
public class PhpConfigurationOption {

  private static final String ZEND_EXTENSION = "zend_extension";

  public static final Function<PhpConfigurationOptionData, PhpConfigurationOption> CONVERTOR =
    option -> new PhpConfigurationOption(option.getName(), option.getValue());

  @NotNull
  private final String myName;
  @NotNull
  private final String myValue;

  public PhpConfigurationOption(@NotNull String name, @NotNull String value) {
    myName = name;
    myValue = value;
  }

  /**
   * Stores the number as its decimal text, so 128 becomes "128".
   */
  public PhpConfigurationOption(@NotNull String name, int value) {
    myName = name;
    myValue = String.valueOf(value);
  }

  @NotNull
  public static PhpConfigurationOption createZendExtensionOption(@NotNull String value) {
    return new PhpConfigurationOption(ZEND_EXTENSION, value);
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getValue() {
    return myValue;
  }

  @NotNull
  public String getText() {
    // Produces "-dname=value": name memory_limit with value 1G gives "-dmemory_limit=1G". A blank
    // value drops the "=value" part, and a blank name yields an empty string whatever the value.
    StringBuilder optionBuilder = new StringBuilder();
    if (!StringUtil.isEmptyOrSpaces(myName)) {
      optionBuilder.append("-d").append(myName);
      if (!StringUtil.isEmptyOrSpaces(myValue)) {
        optionBuilder.append("=").append(myValue);
      }
    }
    return optionBuilder.toString();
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
    int result = myName.hashCode();
    result = 31 * result + myValue.hashCode();
    return result;
  }

  /**
   * Returns a new ArrayList in the input order, so callers may modify the result.
   */
  public static List<PhpConfigurationOption> convert(@NotNull List<PhpConfigurationOptionData> configurationOptions) {
    return configurationOptions.stream()
      .map(PhpConfigurationOption.CONVERTOR).collect(Collectors.toCollection(ArrayList::new));
  }
}
