// Stand-in for the IDE platform's @RequiresBackgroundThread: documents the thread a method must run on (not checked here).
package com.intellij.util.concurrency.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RequiresBackgroundThread {
}
