// Stand-in for the IDE platform's ML ModelMetadata: the description of a model's features (none here).
package com.intellij.internal.ml;

public class ModelMetadata {
}
