// Stand-in for the IDE platform's Injectable: a language (or language-like thing) that can be injected into a host.
package com.intellij.psi.injection;

public abstract class Injectable {
}
