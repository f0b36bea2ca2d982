// Stand-in for the Docker plugin's ExtraHostsBuilder: collects the "name:address" host entries of a
// container to be created.
package com.intellij.docker.remote.run.common;

import java.util.ArrayList;
import java.util.List;

public final class ExtraHostsBuilder {
  private final List<String> myHosts = new ArrayList<>();

  public static ExtraHostsBuilder builder() {
    return new ExtraHostsBuilder();
  }

  public ExtraHostsBuilder addExtraHosts(List<String> hosts) {
    myHosts.addAll(hosts);
    return this;
  }

  public String[] build() {
    return myHosts.toArray(new String[0]);
  }
}
