// Stand-in for the Docker client (agent) that talks to the Docker engine: reading the engine's container
// status text ("Up 2 minutes", "Exited (0) 3 hours ago", "Created", "Restarting ...").
package com.intellij.docker.agent;

import java.lang.reflect.Array;
import java.util.function.Function;

public final class DockerUtil {
  private DockerUtil() {
  }

  public static boolean isStartedStatus(String status) {
    return status != null && status.startsWith("Up");
  }

  public static boolean isStoppedStatus(String status) {
    return status != null && status.startsWith("Exited");
  }

  /** A new array of the mapped elements; null stays null. */
  @SuppressWarnings("unchecked")
  public static <T> T[] mapArray(T[] array, Class<T> elementClass, Function<? super T, ? extends T> mapping) {
    if (array == null) return null;
    T[] result = (T[])Array.newInstance(elementClass, array.length);
    for (int i = 0; i < array.length; i++) result[i] = mapping.apply(array[i]);
    return result;
  }
}
