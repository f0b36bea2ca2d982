/*
 * Holds one interpreter option as a name and a value, both non-null and empty until set. The
 * @Attribute getters make the XML serializer store them as "name" and "value" attributes. clone
 * builds a fresh instance from the two strings, and CLONE_FUNCTION exposes it as a function.
 * equals and hashCode both use the name and the value, so two options with the same pair are
 * equal.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.util.Function;
import com.intellij.util.xmlb.annotations.Attribute;
import org.jetbrains.annotations.NotNull;

import java.util.Objects;

/** One "-d name=value" configuration option of an interpreter, as it is stored with the interpreter. */
public class PhpConfigurationOptionData implements Cloneable {
  /** Copies an option, so that lists of options can be copied deep. */
  public static final Function<PhpConfigurationOptionData, PhpConfigurationOptionData> CLONE_FUNCTION = PhpConfigurationOptionData::clone;

  private @NotNull String myName = "";
  private @NotNull String myValue = "";

  public PhpConfigurationOptionData() {
  }

  public PhpConfigurationOptionData(@NotNull String name, @NotNull String value) {
    myName = name;
    myValue = value;
  }

  @Attribute("name")
  public @NotNull String getName() {
    return myName;
  }

  public void setName(@NotNull String name) {
    myName = name;
  }

  @Attribute("value")
  public @NotNull String getValue() {
    return myValue;
  }

  public void setValue(@NotNull String value) {
    myValue = value;
  }

  @Override
  public PhpConfigurationOptionData clone() {
    // The copy is built with the constructor rather than super.clone, so the result is always this
    // exact class.
    return new PhpConfigurationOptionData(myName, myValue);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Classes are compared exactly, so a subclass instance never equals a base instance with the
    // same pair.
    if (o == null || getClass() != o.getClass()) return false;
    PhpConfigurationOptionData that = (PhpConfigurationOptionData)o;
    return myName.equals(that.myName) && myValue.equals(that.myValue);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myName, myValue);
  }
}
