package com.jetbrains.php.drupal.hooks;

import com.intellij.util.io.KeyDescriptor;
import com.jetbrains.php.drupal.DrupalVersion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

/**
 * A key of the hooks index: the name of an invoked hook and the oldest Drupal version whose
 * invocation method invokes it that way.
 */
public final class DrupalHookIndexDescription {
  public static final KeyDescriptor<DrupalHookIndexDescription> DESCRIPTOR = new KeyDescriptor<>() {
    @Override
    public void save(DataOutput out, DrupalHookIndexDescription value) throws IOException {
      out.writeUTF(value.myName);
      out.writeInt(value.myOldestVersion.getNumber());
    }

    @Override
    public DrupalHookIndexDescription read(DataInput in) throws IOException {
      String name = in.readUTF();
      return new DrupalHookIndexDescription(name, DrupalVersion.getFromNumber(in.readInt()));
    }
  };

  private final String myName;
  private final DrupalVersion myOldestVersion;

  public DrupalHookIndexDescription(String name, DrupalVersion oldestVersion) {
    myName = name;
    myOldestVersion = oldestVersion;
  }

  public String getName() {
    return myName;
  }

  /** The invocation exists from its oldest version on, so later versions suit too. */
  public boolean suits(DrupalVersion version) {
    return version != null && myOldestVersion.getNumber() <= version.getNumber();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DrupalHookIndexDescription &&
           myName.equals(((DrupalHookIndexDescription)o).myName) && myOldestVersion == ((DrupalHookIndexDescription)o).myOldestVersion;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myName, myOldestVersion);
  }
}
