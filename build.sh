#!/usr/bin/env bash
# Builds the bundles and runs every test inside a real Eclipse workbench under Xvfb.
# Installs what a fresh Debian machine lacks (Xvfb, xauth, GTK 3); Maven comes through ./mvnw.
set -euo pipefail
cd "$(dirname "$0")"
. ./env.sh
exec xvfb-run -a ./mvnw -B verify "$@"
