// Stand-in for the IDE's licence verifier handed to licensed services.
package com.intellij.ultimate;

public class UltimateVerifier {
}
