/*
 * Turns a profiled entry of file path, function name and line into a callable model object; the
 * single shared INSTANCE is handed to the Zend Debugger model builder.
 */
package com.jetbrains.php.profiler.zend;

import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.model.ProfilerCallableCreator;
import com.jetbrains.php.profiler.model.impl.CallableImpl;
import com.jetbrains.php.profiler.model.impl.MainFunctionCallable;
import com.jetbrains.php.profiler.model.impl.SourcePositionImpl;

import org.jetbrains.annotations.NotNull;

public class ZendDebuggerProfilerCallableCreator extends ProfilerCallableCreator {
  @NotNull
  public static final ZendDebuggerProfilerCallableCreator INSTANCE = new ZendDebuggerProfilerCallableCreator();

  private ZendDebuggerProfilerCallableCreator() {
  }

  @Override
  @NotNull
  public CallableImpl createCallable(@NotNull String filePath, @NotNull String functionName, int lineNumber) {
    // The "(main)" entry is modelled as a file's top-level code, identified by file path only, and
    // its line number is ignored.
    if ("(main)".equals(functionName)) {
      return new MainFunctionCallable(filePath);
    }

    return ProfilerUtil.createCallable(functionName, new SourcePositionImpl(filePath, lineNumber));
  }
}
