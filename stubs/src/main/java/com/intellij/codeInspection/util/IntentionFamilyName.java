// Stand-in for the IDE platform's IntentionFamilyName: marks the family name of a fix as user-visible text.
package com.intellij.codeInspection.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface IntentionFamilyName {
}
