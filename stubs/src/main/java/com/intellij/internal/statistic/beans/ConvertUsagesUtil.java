// Stand-in for the IDE platform's ConvertUsagesUtil: usage-statistics names made safe for a descriptor.
package com.intellij.internal.statistic.beans;

public final class ConvertUsagesUtil {
  private ConvertUsagesUtil() {
  }

  /** The name with the characters that separate descriptor parts (',', ':', '=', ';' and whitespace) replaced by '_'. */
  public static String escapeDescriptorName(String name) {
    return name.replaceAll("[,:=;\\s]", "_");
  }
}
