package com.jetbrains.php.debug.xdebug;

import com.jetbrains.php.config.phpInfo.PhpDebuggerInfo;
import com.jetbrains.php.config.phpInfo.PhpInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XdebugUtil {

  public static final int DBGP_LOCAL_CONTEXT_ID = 0;
  public static final int DBGP_GLOBAL_CONTEXT_ID = 1;

  private XdebugUtil() {
  }

  /** Which Xdebug an interpreter loads, and the "-dname=value" options that switch it off for a run. */
  public enum XdebugVersion {
    NONE(List.of()),
    XDEBUG_2(List.of("-dxdebug.remote_enable=0")),
    XDEBUG_3(List.of("-dxdebug.mode=off"));

    private final List<String> myDisableSettings;

    XdebugVersion(List<String> disableSettings) {
      myDisableSettings = disableSettings;
    }

    public @NotNull List<String> getDisableSettings() {
      return myDisableSettings;
    }
  }

  /** The Xdebug named in the interpreter's PHP info; NONE when there is no info or no Xdebug in it. */
  public static @NotNull XdebugVersion getXDebugVersion(@Nullable PhpInfo info) {
    if (info == null) return XdebugVersion.NONE;
    for (PhpDebuggerInfo debugger : info.getDebuggers()) {
      if ("xdebug".equalsIgnoreCase(debugger.getDebugger())) {
        return isAtLeastXdebug3(debugger.getDebuggerVersion()) ? XdebugVersion.XDEBUG_3 : XdebugVersion.XDEBUG_2;
      }
    }
    return XdebugVersion.NONE;
  }

  /**
   * True only for text Integer.parseInt accepts, so values beyond the int range give false.
   */
  public static boolean isInteger(@NotNull final String value) {
    try {
      Integer.parseInt(value);
      return true;
    }
    catch (final NumberFormatException e) {
      return false;
    }
  }

  /** True for a known Xdebug version below 2.9 (those accept only the DBGp protocol). */
  public static boolean isBeforeXdebug29(String version) {
    int[] v = majorMinor(version);
    return v != null && (v[0] < 2 || v[0] == 2 && v[1] < 9);
  }

  /** True for a known Xdebug version of 3 or later (settings named the Xdebug 3 way). */
  public static boolean isAtLeastXdebug3(String version) {
    int[] v = majorMinor(version);
    return v != null && v[0] >= 3;
  }

  private static int[] majorMinor(String version) {
    if (version == null) return null;
    String[] parts = version.trim().split("[.\\-]");
    try {
      return new int[]{Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1].replaceAll("\\D.*", "")) : 0};
    }
    catch (NumberFormatException e) {
      return null;
    }
  }
}
