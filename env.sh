# Sourced by build.sh and start.sh: installs the Debian packages the workbench needs when they are missing,
# and points JAVA_HOME at the Temurin 25 JDK (Eclipse 4.39 and Tycho 5 need Java 21 or newer).
gtk=libgtk-3-0
apt-cache show libgtk-3-0t64 >/dev/null 2>&1 && gtk=libgtk-3-0t64   # the name on Debian 13
need=()
for p in xvfb xauth "$gtk"; do dpkg -s "$p" >/dev/null 2>&1 || need+=("$p"); done
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends "${need[@]}"
fi
# the folder is temurin-25-jdk-amd64 on x86_64 and temurin-25-jdk-arm64 on Arm, hence the glob
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -1)
export JAVA_HOME="${JAVA_HOME:?no Temurin 25 JDK under /usr/lib/jvm}"
