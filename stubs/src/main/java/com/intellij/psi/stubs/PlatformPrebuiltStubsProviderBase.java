// Stand-in for the IDE platform's PlatformPrebuiltStubsProviderBase: where a language's shipped (prebuilt) stubs lie; the stand-in loads none.
package com.intellij.psi.stubs;

import java.io.File;

public abstract class PlatformPrebuiltStubsProviderBase {
  protected abstract int getStubVersion();

  protected abstract String getDirName();

  public abstract File indexRoot();
}
