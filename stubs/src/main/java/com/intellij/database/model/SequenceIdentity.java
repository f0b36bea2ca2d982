// Stand-in for the database plug-in's SequenceIdentity: start and increment of an identity column, as "start:increment".
package com.intellij.database.model;

import java.math.BigInteger;

public final class SequenceIdentity {
  public final BigInteger next;
  public final BigInteger increment;
  public final BigInteger min;
  public final BigInteger max;

  public SequenceIdentity(BigInteger next, BigInteger increment) {
    this(next, increment, null, null);
  }

  public SequenceIdentity(BigInteger next, BigInteger increment, BigInteger min, BigInteger max) {
    this.next = next;
    this.increment = increment;
    this.min = min;
    this.max = max;
  }

  public static SequenceIdentity of(String specification) {
    int i = specification.indexOf(':');
    String start = i < 0 ? specification : specification.substring(0, i);
    String inc = i < 0 ? "" : specification.substring(i + 1);
    return new SequenceIdentity(start.isBlank() ? null : new BigInteger(start.trim()), inc.isBlank() ? null : new BigInteger(inc.trim()));
  }

  public String getSpecification() {
    return (next == null ? "" : next.toString()) + (increment == null ? "" : ":" + increment);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SequenceIdentity && getSpecification().equals(((SequenceIdentity)o).getSpecification());
  }

  @Override
  public int hashCode() {
    return getSpecification().hashCode();
  }
}
