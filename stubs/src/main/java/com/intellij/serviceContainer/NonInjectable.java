// Stand-in for the IDE platform's @NonInjectable: marks a constructor the service container must not use.
package com.intellij.serviceContainer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NonInjectable {
}
