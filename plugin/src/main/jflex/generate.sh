#!/bin/sh
# Makes the lexers' .java files from their JFlex specs (.flex beside each), with the skeleton here.
# JFlex comes from Maven Central: de.jflex:jflex:1.9.1 and the runtime it needs. Run from the root.
set -e
mvn -q -B dependency:get -Dartifact=de.jflex:jflex:1.9.1
REPO=$(mvn -q -B help:evaluate -Dexpression=settings.localRepository -DforceStdout | sed 's/\x1b\[[0-9;]*m//g')
CP=$REPO/de/jflex/jflex/1.9.1/jflex-1.9.1.jar:$REPO/com/github/vbmacher/java-cup-runtime/11b-20160615-1/java-cup-runtime-11b-20160615-1.jar
SKEL=$(pwd)/plugin/src/main/jflex/flex-lexer.skeleton
for spec in $(find plugin/src -name '_*.flex'); do
  (cd "$(dirname "$spec")" && java -cp "$CP" jflex.Main -q --nobak --skel "$SKEL" -d . "$(basename "$spec")")
done
