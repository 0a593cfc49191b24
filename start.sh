#!/usr/bin/env bash
# Builds the plug-in (tests included, as build.sh does) and opens the Eclipse IDE workbench with the
# plug-in's bundle installed and started, on the machine's display or, where there is none, under Xvfb.
# The workspace is the folder workspace/ (or the one given as first argument).
set -euo pipefail
cd "$(dirname "$0")"
. ./env.sh
workspace=$(realpath -m "${1:-workspace}")
xvfb-run -a ./mvnw -B -q verify

# The bundles of the test runtime that Tycho resolved, less the test bundle and the test harness,
# plus the stand-in language server of stubs/ (no test requires it, so it is not in the test runtime)
tests=org.eclipse.lsp4e.test/target/work/configuration/config.ini
conf=target/start/configuration
rm -rf target/start && mkdir -p "$conf"
bundles=$(grep '^osgi.bundles=' "$tests" | sed 's/^osgi.bundles=//' | tr ',' '\n' \
  | grep -v -e 'org\.eclipse\.lsp4e\.test$' -e 'tycho\.surefire' -e '/junit-' -e '/opentest4j' \
  | sed 's#\(/org\.eclipse\.lsp4e/target/[^@]*\.jar\)$#\1@4\\:start#' | paste -sd, -)
bundles+=",reference\\:file\\:$(pwd)/stubs/org.eclipse.lsp4e.stubserver/target/org.eclipse.lsp4e.stubserver-0.1.0-SNAPSHOT.jar@4\\:start"
{
  grep -e '^osgi.framework=' -e '^osgi.bundles.defaultStartLevel=' "$tests"
  echo "osgi.bundles=$bundles"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
} > "$conf/config.ini"
launcher=$(ls ~/.m2/repository/org/eclipse/platform/org.eclipse.equinox.launcher/*/org.eclipse.equinox.launcher-*.jar | tail -1)
run=("$JAVA_HOME/bin/java" -jar "$launcher" -configuration "file:$(pwd)/$conf/" -data "$workspace")
if [ -n "${DISPLAY:-}" ]; then exec "${run[@]}"; else exec xvfb-run -a "${run[@]}"; fi
