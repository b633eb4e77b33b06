#!/usr/bin/env bash
# ide/run.sh: starts the Eclipse 4.26 IDE (platform + JDT + the eBox plug-in) that `mvn -B verify` materialized
# from central.target into ide/target/products/ebox-ide/linux/gtk/<arch>/ (see ebox-ide.product), on the display
# $DISPLAY and the workspace ide/workspace (or $EBOX_WORKSPACE). JVM options point it at the learning-server
# stand-in: stubs/hosts maps learning.example to 127.0.0.1, the stand-in's trust store makes its certificate trusted.
# Arguments are passed on to Eclipse.
set -euo pipefail
ide=$(cd "$(dirname "$0")" && pwd)
repo=$(dirname "$ide")
arch=$(uname -m)
[ "$arch" = arm64 ] && arch=aarch64
install=$ide/target/products/ebox-ide/linux/gtk/$arch
launcher=$(ls "$install"/plugins/org.eclipse.equinox.launcher_*.jar 2>/dev/null | head -n 1) || true
if [ -z "$launcher" ]; then
  echo "run.sh: no IDE in $install; build it first: cd $repo && mvn -B verify (tests aside: -DskipTests)" >&2
  exit 1
fi
: "${DISPLAY:?run.sh: DISPLAY is not set (e.g. Xvfb :1 -screen 0 1280x1024x24 & export DISPLAY=:1)}"
workspace=${EBOX_WORKSPACE:-$ide/workspace}
# a new workspace opens in the Java perspective (File > New > Java Project, Run As > Java Application)
[ -d "$workspace/.metadata" ] || set -- -perspective org.eclipse.jdt.ui.JavaPerspective "$@"
cd "$install"
# -clean: each build gives the plug-in a new qualifier; forget the bundles cached by the previous start
exec java \
  -Djdk.net.hosts.file="$repo/stubs/hosts" \
  -Djavax.net.ssl.trustStore="$repo/stubs/learning-server/target/stub-truststore.p12" \
  -Djavax.net.ssl.trustStorePassword=changeit \
  -Xmx1g \
  -jar "$launcher" -data "$workspace" -clean -consoleLog -nosplash "$@"
