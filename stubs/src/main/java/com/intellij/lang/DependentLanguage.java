// Stand-in for the IDE platform's DependentLanguage: marks a language that lives only inside files of another one.
package com.intellij.lang;

public interface DependentLanguage {
}
