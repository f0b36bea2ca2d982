/*
 * Turns one profiler entry (file name, function name, line) into a callable model object. When the
 * file is the internal marker, the "php::" prefix is cut from the name and no source position is
 * kept. Otherwise the name is kept and paired with the file and line. "{main}" and require/include
 * entries become MainFunctionCallable objects. All other names go to ProfilerUtil.createCallable.
 */
package com.jetbrains.php.profiler.xdebug;

import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.model.ProfilerCallableCreator;
import com.jetbrains.php.profiler.model.ProfilerSourcePosition;
import com.jetbrains.php.profiler.model.impl.CallableImpl;
import com.jetbrains.php.profiler.model.impl.MainFunctionCallable;
import com.jetbrains.php.profiler.model.impl.SourcePositionImpl;

import org.jetbrains.annotations.NotNull;

public class XdebugProfilerCallableCreator extends ProfilerCallableCreator {
  @NotNull
  private static final String INTERNAL_FILE_NAME = "php:internal";
  @NotNull
  public static final String INTERNAL_FUNCTION_NAME_PREFIX = "php::";
  public static final int INTERNAL_FUNCTION_NAME_PREFIX_LENGTH = INTERNAL_FUNCTION_NAME_PREFIX.length();
  @NotNull
  public static final XdebugProfilerCallableCreator INSTANCE = new XdebugProfilerCallableCreator();

  @NotNull
  public static final String REQUIRE_ONCE_PREFIX = "require_once::";
  public static final int REQUIRE_ONCE_PREFIX_LENGTH = REQUIRE_ONCE_PREFIX.length();
  @NotNull
  public static final String REQUIRE_PREFIX = "require::";
  private static final int REQUIRE_PREFIX_LENGTH = REQUIRE_PREFIX.length();
  @NotNull
  public static final String INCLUDE_ONCE_PREFIX = "include_once::";
  private static final int INCLUDE_ONCE_PREFIX_LENGTH = INCLUDE_ONCE_PREFIX.length();
  @NotNull
  public static final String INCLUDE_PREFIX = "include::";
  private static final int INCLUDE_PREFIX_LENGTH = INCLUDE_PREFIX.length();

  /**
   * Private, so the shared INSTANCE is the only instance.
   */
  private XdebugProfilerCallableCreator() {
  }

  @Override
  @NotNull
  public CallableImpl createCallable(@NotNull String fileName, @NotNull String fullFunctionName, int lineNumber) {
    final ProfilerSourcePosition sourcePosition;
    final String functionName;
    if (INTERNAL_FILE_NAME.equals(fileName)) {
      // Drops the first INTERNAL_FUNCTION_NAME_PREFIX_LENGTH (5) characters, so "php::strlen"
      // becomes "strlen".
      functionName = fullFunctionName.substring(INTERNAL_FUNCTION_NAME_PREFIX_LENGTH);
      sourcePosition = null;
    }
    else {
      functionName = fullFunctionName;
      sourcePosition = new SourcePositionImpl(fileName, lineNumber);
    }

    // The top-level script callable is keyed by the entry's file name rather than its function
    // name, and the source position is not passed on.
    if ("{main}".equals(functionName)) {
      return new MainFunctionCallable(fileName);
    }
    else if (functionName.startsWith(REQUIRE_ONCE_PREFIX)) {
      // The text after the prefix becomes the callable's argument, so "require_once::/app/a.php"
      // yields "/app/a.php". The other three prefix branches work the same way.
      return new MainFunctionCallable(functionName.substring(REQUIRE_ONCE_PREFIX_LENGTH));
    }
    else if (functionName.startsWith(REQUIRE_PREFIX)) {
      return new MainFunctionCallable(functionName.substring(REQUIRE_PREFIX_LENGTH));
    }
    else if (functionName.startsWith(INCLUDE_ONCE_PREFIX)) {
      return new MainFunctionCallable(functionName.substring(INCLUDE_ONCE_PREFIX_LENGTH));
    }
    else if (functionName.startsWith(INCLUDE_PREFIX)) {
      return new MainFunctionCallable(functionName.substring(INCLUDE_PREFIX_LENGTH));
    }
    else {
      // Ordinary functions keep the computed position, which is null for internal functions.
      return ProfilerUtil.createCallable(functionName, sourcePosition);
    }
  }
}
