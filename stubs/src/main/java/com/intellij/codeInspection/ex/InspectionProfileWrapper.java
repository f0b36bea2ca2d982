// Stand-in for the IDE platform's InspectionProfileWrapper: a profile a file may use instead of the project's (none here).
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.psi.PsiFile;

import java.util.function.Function;

public class InspectionProfileWrapper {
  private final InspectionProfile myProfile;

  public InspectionProfileWrapper(InspectionProfile profile) {
    myProfile = profile;
  }

  public InspectionProfile getInspectionProfile() {
    return myProfile;
  }

  /** The file's own profile maker, or null when the file uses the project profile. */
  public static Function<? super InspectionProfile, ? extends InspectionProfileWrapper> getCustomInspectionProfileWrapper(PsiFile file) {
    return null;
  }
}
