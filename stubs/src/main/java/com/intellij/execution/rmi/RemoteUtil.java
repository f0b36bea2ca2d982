// Stand-in for the IDE platform's RemoteUtil: views an object as a remote interface when it is one.
package com.intellij.execution.rmi;

public final class RemoteUtil {
  private RemoteUtil() {
  }

  public static <T> T castToRemote(Object object, Class<T> clazz) {
    return clazz.isInstance(object) ? clazz.cast(object) : null;
  }
}
