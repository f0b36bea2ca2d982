// Stand-in for the IDE platform's ParameterInfoHandlerWithTabActionSupport: a parameter-info handler that knows the argument list's shape.
package com.intellij.lang.parameterInfo;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import java.util.Set;

public interface ParameterInfoHandlerWithTabActionSupport<ParameterOwner extends PsiElement, ParameterType, ActualParameterType extends PsiElement>
  extends ParameterInfoHandler<ParameterOwner, ParameterType> {
  ActualParameterType[] getActualParameters(ParameterOwner o);

  IElementType getActualParameterDelimiterType();

  IElementType getActualParametersRBraceType();

  Set<Class> getArgumentListAllowedParentClasses();

  Set<Class> getArgListStopSearchClasses();

  Class<ParameterOwner> getArgumentListClass();
}
