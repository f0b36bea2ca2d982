// Stand-in for the IDE platform's LicensingFacade: what licence the IDE runs under. No licence is known here, so there is none to report.
package com.intellij.ui;

public abstract class LicensingFacade {
  /** The licensing state, or null while none is known (always, here). */
  public static LicensingFacade getInstance() {
    return null;
  }

  public abstract boolean isEvaluationLicense();
}
