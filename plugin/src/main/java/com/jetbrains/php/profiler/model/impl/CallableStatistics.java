/*
 * Merges several callables into one. Times and invocation counts are summed over the set, while
 * display, search key, element lookup and source position come from a prototype, which is the
 * first callable ever added.
 */
package com.jetbrains.php.profiler.model.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.util.containers.HashSet;
import com.jetbrains.php.profiler.model.ProfilerFileLocator;
import com.jetbrains.php.profiler.model.ProfilerModel;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CallableStatistics implements ProfilerModel.Callable {
  /**
   * A HashSet, so adding a callable equal to one already present changes neither the set nor the
   * totals.
   */
  public Set<ProfilerModel.Callable> callables = new HashSet<ProfilerModel.Callable>();
  public ProfilerModel.Callable prototype;

  /**
   * Example: members with own times 5 and 7 give 12; an empty set gives 0.
   */
  @Override
  public long getSummaryOwnTime() {
    long ans = 0;
    for (ProfilerModel.Callable it : callables) {
      ans += it.getSummaryOwnTime();
    }
    return ans;
  }

  @Override
  public int getSummaryInvocationCount() {
    int ans = 0;
    for (ProfilerModel.Callable it : callables) {
      ans += it.getSummaryInvocationCount();
    }
    return ans;
  }

  /**
   * Delegating methods need a prototype, so addCallable must run at least once before any of them
   * is called.
   */
  @Override
  public void computePresentation(@NotNull SimpleColoredComponent coloredComponent) {
    prototype.computePresentation(coloredComponent);
  }

  @NotNull
  @Override
  public String getSearchKey() {
    return prototype.getSearchKey();
  }

  @Nullable
  @Override
  public PsiElement findElement(@NotNull Project project, @NotNull ProfilerFileLocator fileLocator) {
    return prototype.findElement(project, fileLocator);
  }

  @Nullable
  @Override
  public ProfilerSourcePositionData getSourcePosition() {
    return prototype.getSourcePosition();
  }

  // The caller/call links and the id are the prototype's, like the display and lookup above.
  @Override
  public ProfilerModel.Callable getCaller() {
    return prototype.getCaller();
  }

  @Override
  public void setCaller(ProfilerModel.Callable backCall) {
    prototype.setCaller(backCall);
  }

  @Override
  public ProfilerModel.Call getCall() {
    return prototype.getCall();
  }

  @Override
  public void setCall(ProfilerModel.Call call) {
    prototype.setCall(call);
  }

  @Override
  public String getId() {
    return prototype.getId();
  }

  /**
   * Only the first call sets the prototype; later callables only join the sums.
   */
  public void addCallable(ProfilerModel.Callable callable) {
    callables.add(callable);
    if (prototype == null) {
      prototype = callable;
    }
  }
}
