/*
 * Mutable edge record of the call graph, holding total time and invocation count. Both start at
 * zero and are set through the public fields or the setters.
 */
package com.jetbrains.php.profiler.model.impl;

import com.jetbrains.php.profiler.model.ProfilerModel;

public class CallImpl implements ProfilerModel.Call {

  public long myTime = 0;
  public int myInvocationCount = 0;

  @Override
  public long getTime() {
    return myTime;
  }

  @Override
  public int getInvocationCount(){
    return myInvocationCount;
  }

  @Override
  public void setInvocationCount(int invocationCount) {
    myInvocationCount = invocationCount;
  }

  @Override
  public void setTime(long time) {
    myTime = time;
  }

}
