package com.jetbrains.php.composer.addDependency;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The outcome of listing the Composer packages that can be added: the package names, or an error message with the
 * text (command and output) that explains it.
 */
public final class ShowPackageNamesResult {
  private final @Nullable List<String> myPackageNames;
  private final @Nullable String myErrorMessage;
  private final @Nullable String myErrorDetails;

  private ShowPackageNamesResult(@Nullable List<String> packageNames, @Nullable String errorMessage, @Nullable String errorDetails) {
    myPackageNames = packageNames;
    myErrorMessage = errorMessage;
    myErrorDetails = errorDetails;
  }

  public static @NotNull ShowPackageNamesResult success(@NotNull List<String> packageNames) {
    return new ShowPackageNamesResult(packageNames, null, null);
  }

  public static @NotNull ShowPackageNamesResult error(@NotNull String errorMessage, @Nullable String errorDetails) {
    return new ShowPackageNamesResult(null, errorMessage, errorDetails);
  }

  /** The names; null after an error. */
  public @Nullable List<String> getPackageNames() {
    return myPackageNames;
  }

  /** The error message; null after success. */
  public @Nullable String getErrorMessage() {
    return myErrorMessage;
  }

  public @Nullable String getErrorDetails() {
    return myErrorDetails;
  }
}
