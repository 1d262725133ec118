#!/usr/bin/env bash
# Runs the README example (example/src/test/java/example/RapidAgentExample.java) under Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -Dstyle.color=never -Pexample test -pl example -am -Dtest=RapidAgentExample -Dsurefire.failIfNoSpecifiedTests=false
