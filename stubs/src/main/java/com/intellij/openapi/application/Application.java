// Stand-in for the IDE platform's Application: runs actions under the platform's locks.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;
import org.picocontainer.PicoContainer;

public interface Application extends com.intellij.openapi.components.ComponentManagerEx {
  void runWriteAction(@NotNull Runnable action);

  /** Runs the computation under the write lock and hands back its result. */
  default <T> T runWriteAction(@NotNull com.intellij.openapi.util.Computable<T> computation) {
    Object[] result = new Object[1];
    runWriteAction(() -> {
      result[0] = computation.compute();
    });
    @SuppressWarnings("unchecked") T value = (T)result[0];
    return value;
  }

  /** Runs the action under the read lock (here: at once). */
  default void runReadAction(@NotNull Runnable action) {
    action.run();
  }

  /** Runs the computation under the read lock (here: at once) and hands back its result. */
  default <T> T runReadAction(@NotNull com.intellij.openapi.util.Computable<T> computation) {
    return computation.compute();
  }

  /** Runs on the UI thread and waits (here: at once on the caller's thread). */
  default void invokeAndWait(@NotNull Runnable runnable) {
    runnable.run();
  }

  /** An application service, created on first request as ServiceManager does. */
  default <T> T getService(@NotNull Class<T> serviceClass) {
    return com.intellij.openapi.components.ServiceManager.getService(serviceClass);
  }

  /** Runs the action at once on the caller's thread. */
  default void invokeLater(@NotNull Runnable action) {
    action.run();
  }

  /** Whether the IDE runs in its internal (developer) mode; the stand-in does not. */
  default boolean isInternal() {
    return false;
  }

  /** Whether this is an early access build; the stand-in is a release. */
  default boolean isEAP() {
    return false;
  }

  /** Whether the code runs inside the platform's own test harness; it never does here. */
  default boolean isUnitTestMode() {
    return false;
  }



  /** Runs the action on a shared pool of daemon threads. */
  default java.util.concurrent.Future<?> executeOnPooledThread(@NotNull Runnable action) {
    return java.util.concurrent.CompletableFuture.runAsync(action);
  }

  /** The application's one message bus. */
  default com.intellij.util.messages.MessageBus getMessageBus() {
    return Bus.BUS;
  }

  final class Bus {
    private static final com.intellij.util.messages.MessageBus BUS = new com.intellij.util.messages.MessageBus();
  }

  /** Runs the action later unless the condition says it expired by then; the stand-in runs it at once. */
  default void invokeLater(@NotNull Runnable action, com.intellij.openapi.util.Condition<?> expired) {
    action.run();
  }

  default com.intellij.openapi.util.Condition<?> getDisposed() {
    return o -> false;
  }

  default void invokeLater(@NotNull Runnable action, ModalityState state) {
    action.run();
  }

  /** Whether the IDE runs without a user interface; the stand-in host has a user. */
  default boolean isHeadlessEnvironment() {
    return false;
  }

  /** The container that extension classes are created from. */
  default PicoContainer getPicoContainer() {
    return new PicoContainer() {
    };
  }

  /** Whether the caller holds the write-intent lock, which only the user interface thread takes here. */
  default boolean isWriteIntentLockAcquired() {
    return isDispatchThread();
  }

  /** Whether the caller runs on the user interface thread; the stand-in has only one thread of note. */
  default boolean isDispatchThread() {
    return javax.swing.SwingUtilities.isEventDispatchThread();
  }

  default void assertReadAccessAllowed() {
  }

  /** Saves the settings of the application and its projects (documents are written as they change). */
  default void saveAll() {
    com.intellij.openapi.components.ServiceManager.saveAll();
  }

  /** Fails off the UI thread; there is no UI thread here. */
  default void assertIsDispatchThread() {
  }

  default boolean isReadAccessAllowed() {
    return true;
  }

  /** Whether an IDE window has the focus; the stand-in host counts as active. */
  default boolean isActive() {
    return true;
  }

  default void invokeAndWait(@NotNull Runnable runnable, ModalityState state) {
    runnable.run();
  }

  /** Takes the read lock until the token is closed; there is no lock here. */
  default com.intellij.openapi.application.AccessToken acquireReadActionLock() {
    return new com.intellij.openapi.application.AccessToken();
  }

  default void assertIsNonDispatchThread() {
  }

  default boolean isDisposed() {
    return false;
  }

  /** Runs the action later unless expired; the stand-in runs it at once. */
  default void invokeLater(@NotNull Runnable action, ModalityState state, com.intellij.openapi.util.Condition<?> expired) {
    action.run();
  }

  /** Takes the write lock; the stand-in holds none. */
  default AccessToken acquireWriteActionLock(@NotNull Class<?> marker) {
    return new AccessToken();
  }
}
