// Stand-in for the IDE platform's ParameterInfoHandler: finds a call's argument list and shows its parameters.
package com.intellij.lang.parameterInfo;

import com.intellij.codeInsight.lookup.LookupElement;

public interface ParameterInfoHandler<ParameterOwner, ParameterType> {
  default boolean couldShowInLookup() {
    return false;
  }

  default Object[] getParametersForLookup(LookupElement item, ParameterInfoContext context) {
    return null;
  }

  ParameterOwner findElementForParameterInfo(CreateParameterInfoContext context);

  void showParameterInfo(ParameterOwner element, CreateParameterInfoContext context);

  ParameterOwner findElementForUpdatingParameterInfo(UpdateParameterInfoContext context);

  void updateParameterInfo(ParameterOwner parameterOwner, UpdateParameterInfoContext context);

  void updateUI(ParameterType p, ParameterInfoUIContext context);
}
