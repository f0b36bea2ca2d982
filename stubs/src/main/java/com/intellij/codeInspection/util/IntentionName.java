// Stand-in for the IDE platform's IntentionName: marks the name of an intention or fix as user-visible text.
package com.intellij.codeInspection.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface IntentionName {
}
