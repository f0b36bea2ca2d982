// Stand-in for the IDE platform's ReadActionProcessor: a processor that runs each step under a read action.
package com.intellij.openapi.application;

import com.intellij.util.Processor;

public abstract class ReadActionProcessor<T> implements Processor<T> {
  @Override
  public boolean process(T t) {
    return processInReadAction(t);
  }

  public abstract boolean processInReadAction(T t);
}
