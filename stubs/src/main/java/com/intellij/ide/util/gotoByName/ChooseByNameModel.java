// Stand-in for the IDE platform's ChooseByNameModel: what a choose-by-name popup searches.
package com.intellij.ide.util.gotoByName;

public interface ChooseByNameModel {
}
