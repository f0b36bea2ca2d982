/*
 * Defines the per-connection operations a PHP debug session needs from a debugger protocol
 * implementation, typed by the connection class C. These cover stepping, resuming and stopping,
 * breakpoint and exception-breakpoint registration with result callbacks, extra toolbar actions,
 * the session id name and an optional value marker provider. Implementations receive the
 * PhpDebugProcess or the connection on each call. The static helpers split a frame name such as
 * "Foo->bar" or "Foo::bar" into parts, so step filters can decide whether a call is a magic
 * method, a constructor or an explicitly listed function.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueMarkerProvider;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.stepFilters.PhpStepFiltersConfiguration;
import com.jetbrains.php.lang.PhpLangUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDebugDriver<C extends PhpDebugConnection> {

    public abstract void registerHandlers(@NotNull PhpDebugProcess<C> process);

    public abstract void registerErrorOutputHandler(@NotNull C connection, @NotNull PhpDebugProcess.ErrorOutputHandler handler);

    public abstract void startStepOver(@NotNull C connection);

    public abstract void startStepInto(@NotNull C connection);

    public abstract void startFilteredStepInto(@NotNull PhpDebugProcess<C> process, @NotNull C connection,
                                               PhpStepFiltersConfiguration.State settings);

    public abstract void startSmartStepInto(@NotNull PhpDebugProcess<C> process);

    public abstract void startStepOut(@NotNull C connection);

    public abstract void resume(@NotNull C connection);

    public abstract void stop(@NotNull C connection);

    public abstract void start(@NotNull PhpDebugProcess<C> process);

    public abstract boolean isConditionalBreakpointSupported(XBreakpoint<? extends XBreakpointProperties> breakpoint);

    public abstract boolean isExceptionalBreakpointSupported();

    public abstract void registerBreakpoint(@NotNull C connection, @NotNull String id, int line,
                                            @Nullable String expression, @NotNull final String url,
                                            @NotNull final PhpDebugProcess.RegisterBreakpointCallback callback);

    public abstract void registerExceptionBreakpoint(@NotNull C connection, @NotNull String name,
                                                     @NotNull final PhpDebugProcess.RegisterBreakpointCallback callback);

    public abstract void unregisterBreakpoint(@NotNull C connection, @NotNull String id,
                                              @NotNull final PhpDebugProcess.UnregisterBreakpointCallback callback);

    public abstract void registerAdditionalActions(@NotNull DefaultActionGroup leftToolbar,
                                                   @NotNull DefaultActionGroup topToolbar, PhpDebugProcess<C> process);

    @NotNull
    public abstract String getSessionIdName();

    @Nullable
    public abstract XValueMarkerProvider<? extends XValue, String> createValueMarkerProvider();

    /**
     * Only the last part is tested, so "Foo->__get" checks "__get"; a name that splits into no
     * parts returns false.
     */
    public static boolean isMagicMethod(String name) {
        List<String> splitCalls = splitMethodName(name);
        int length = splitCalls.size();

        if (length > 0) {
            return PhpLangUtil.isMagicMethod(splitCalls.get(length - 1));
        }

        return false;
    }

    public static boolean isConstructor(String name) {
        List<String> splitCalls = splitMethodName(name);
        int length = splitCalls.size();

        // At least a class part and a method part are required. "Foo::__construct" counts, and so
        // does "Foo::Foo", whose method repeats the part before it. A bare "__construct" has one
        // part and returns false.
        if (length > 1) {
            return splitCalls.get(length - 1).startsWith("__construct") ||
                    splitCalls.get(length - 1).equals(splitCalls.get(length - 2));
        }

        return false;
    }

    protected static boolean isSkipped(String name, List<String> skippedFunctions,
                                       boolean skipMagicMethods, boolean skipConstructors) {
        // A constructor such as "Foo::__construct" is also a magic method, so the magic-method
        // flag leaves it alone and only skipConstructors decides it; skippedFunctions must hold
        // the whole name as given, for example "Foo->bar".
        return (isMagicMethod(name) && (!isConstructor(name) && skipMagicMethods)
                || isConstructor(name) && skipConstructors
                || skippedFunctions.contains(name));
    }

    /**
     * "->" wins whenever it yields more than one part, so "A->b::c" gives ["A", "b::c"]; otherwise
     * "A::b" falls back to the "::" split and gives ["A", "b"].
     */
    public static List<String> splitMethodName(@NotNull String name) {
        List<String> dynamicRef = StringUtil.split(name, "->");

        if (dynamicRef.size() > 1) {
            return dynamicRef;
        }

        return StringUtil.split(name, "::");
    }
}
