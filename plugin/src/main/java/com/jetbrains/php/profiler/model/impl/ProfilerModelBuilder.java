/*
 * Base for parsers that assemble a ProfilerModelImpl. Subclasses call getOrCreate with an id for
 * each callable they meet, so each id yields one CallableImpl that is added to the model once and
 * reused afterwards. Callable objects come from the injected creator, and getModel returns the
 * model under construction.
 */
package com.jetbrains.php.profiler.model.impl;

import com.jetbrains.php.profiler.model.ProfilerCallableCreator;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class ProfilerModelBuilder {

  @NotNull
  private ProfilerModelImpl<CallableImpl, CallImpl> myModel;

  @NotNull
  private final Map<String,CallableImpl> myIdCallableMap;

  @NotNull
  private final ProfilerCallableCreator myCallableCreator;

  public ProfilerModelBuilder(@NotNull ProfilerCallableCreator callableCreator) {
    myModel = new ProfilerModelImpl<CallableImpl, CallImpl>();
    myIdCallableMap = new HashMap<String, CallableImpl>();
    myCallableCreator = callableCreator;
  }

  protected final CallableImpl getOrCreate(@NotNull String fileName,
                                     @NotNull String functionName,
                                     int lineNumber,
                                     @NotNull String id) {
    // The id is looked up first, so the creator runs only for unseen ids; file, name and line
    // passed with a known id are ignored.
    CallableImpl callableImpl = myIdCallableMap.get(id);
    if (callableImpl != null) {
      return callableImpl;
    }

    callableImpl = myCallableCreator.createCallable(fileName, functionName, lineNumber);

    myIdCallableMap.put(id, callableImpl);

    // Added at the same time as the map entry, so the model's callable set and the map stay in
    // step; the model's set is mutated directly.
    myModel.getCallables().add(callableImpl);

    return callableImpl;
  }

  protected final CallableImpl getCallable(@NotNull String id) {
    // Null for an id never passed to getOrCreate.
    return myIdCallableMap.get(id);
  }

  @NotNull
  public ProfilerModelImpl<CallableImpl, CallImpl> getModel() {
    return myModel;
  }
}
