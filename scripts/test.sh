#!/usr/bin/env bash
# Builds the library and runs its tests: bash scripts/test.sh [extra Maven arguments]
set -euo pipefail
cd "$(dirname "$0")/.."

MVN_ARGS=()

mvn -B verify "${MVN_ARGS[@]}" "$@"
