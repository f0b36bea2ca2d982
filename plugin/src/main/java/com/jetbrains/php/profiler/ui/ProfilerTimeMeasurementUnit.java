/*
 * Defines a closed set of three time units. Each unit pairs a localized full name with a short
 * symbol, both looked up in PhpBundle when the class initializes. The private constructor means no
 * other instances can exist, so units can be compared by identity.
 */
package com.jetbrains.php.profiler.ui;

import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.NotNull;

public class ProfilerTimeMeasurementUnit {
  public static final ProfilerTimeMeasurementUnit SECOND =
    new ProfilerTimeMeasurementUnit(PhpBundle.message("profiler.measurement.unit.second"),
                                    PhpBundle.message("profiler.measurement.unit.second.short"));
  public static final ProfilerTimeMeasurementUnit MILLISECOND =
    new ProfilerTimeMeasurementUnit(PhpBundle.message("profiler.measurement.unit.millisecond"),
                                    PhpBundle.message("profiler.measurement.unit.millisecond.short"));
  public static final ProfilerTimeMeasurementUnit MICROSECOND =
    new ProfilerTimeMeasurementUnit(PhpBundle.message("profiler.measurement.unit.microsecond"),
                                    PhpBundle.message("profiler.measurement.unit.microsecond.short"));

  @NotNull
  private final String myName;
  @NotNull
  private final String mySymbol;

  /**
   * Private, so SECOND, MILLISECOND and MICROSECOND are the only instances there will ever be.
   */
  private ProfilerTimeMeasurementUnit(@NotNull final String name, @NotNull final String symbol) {
    myName = name;
    mySymbol = symbol;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  /**
   * This is the short form, and it is what the combo box displays in place of the full name.
   */
  @NotNull
  public String getSymbol() {
    return mySymbol;
  }
}
