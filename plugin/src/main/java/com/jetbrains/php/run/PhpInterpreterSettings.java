package com.jetbrains.php.run;

import com.intellij.util.xmlb.annotations.Attribute;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * The interpreter a command-line run uses, kept by name (none set means the project's default interpreter).
 */
public class PhpInterpreterSettings {
  @Nullable private String myInterpreterName;

  @Attribute("interpreter_name")
  @Nullable
  public String getInterpreterName() {
    return myInterpreterName;
  }

  public void setInterpreterName(@Nullable String interpreterName) {
    myInterpreterName = interpreterName;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PhpInterpreterSettings && Objects.equals(myInterpreterName, ((PhpInterpreterSettings)o).myInterpreterName);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(myInterpreterName);
  }
}
