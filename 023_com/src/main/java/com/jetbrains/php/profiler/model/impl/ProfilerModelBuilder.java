package com.jetbrains.php.profiler.model.impl;

import com.jetbrains.php.profiler.model.ProfilerCallableCreator;
import com.jetbrains.php.profiler.model.ProfilerModel;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class ProfilerModelBuilder {
    @NotNull
    protected final ProfilerCallableCreator myCallableCreator;

    protected ProfilerModel myModel;

    @NotNull
    private final Map<String, CallableImpl> myIdCallableMap = new HashMap<String, CallableImpl>();

    public ProfilerModelBuilder(@NotNull ProfilerCallableCreator callableCreator) {
        myCallableCreator = callableCreator;
    }

    /**
     * Returns the callable already made for the id, else creates one and adds it to the model. The
     * model must be set first, or adding to it throws.
     */
    protected CallableImpl getOrCreate(@NotNull final String classOrNamespace,
                                       @NotNull final String name,
                                       int line,
                                       @NotNull final String id) {
        CallableImpl function = myIdCallableMap.get(id);
        if (function != null) {
            return function;
        }
        function = myCallableCreator.createCallable(classOrNamespace, name, line);
        myIdCallableMap.put(id, function);

        // add the callable to the model
        myModel.getCallables().add(function);

        return function;
    }

    /**
     * Null for unknown ids; never creates.
     */
    protected final CallableImpl getCallable(@NotNull String id) {
        return myIdCallableMap.get(id);
    }

    @NotNull
    public ProfilerModel getModel() {
        return myModel;
    }
}
