package com.jetbrains.php.profiler.model.impl;

import com.jetbrains.php.profiler.model.ProfilerCallableCreator;
import com.jetbrains.php.profiler.model.ProfilerModel;

import org.jetbrains.annotations.NotNull;

public abstract class ProfilerModelBuilder {
    @NotNull
    protected final ProfilerCallableCreator myCallableCreator;

    protected ProfilerModel myModel;

    public ProfilerModelBuilder(@NotNull ProfilerCallableCreator callableCreator) {
        myCallableCreator = callableCreator;
    }

    /**
     * Despite the name, this creates a new callable on every call; line and id do not affect the
     * result, and the creator receives only the line. The model must be set first, or adding to it
     * throws.
     */
    protected CallableImpl getOrCreate(@NotNull final String classOrNamespace,
                                       @NotNull final String name,
                                       int line,
                                       @NotNull final String id) {
        final CallableImpl function = myCallableCreator.createCallable(classOrNamespace, name, line);

        // add the callable to the model
        myModel.getCallables().add(function);

        return function;
    }

    /**
     * Always throws, with the id as the message; it never returns a callable.
     */
    protected final CallableImpl getCallable(@NotNull String id) {
        throw new RuntimeException(id);
    }

    @NotNull
    public ProfilerModel getModel() {
        return myModel;
    }
}
