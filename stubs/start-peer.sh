#!/bin/bash
# Starts the Quavovel peer (com.quavovel.kernel.Kernel) on this machine against the stand-in of the
# Quavovel server (com.quavovel.standin.QuavovelServerStandIn, data in stubs/server-data).
#
#   stubs/start-peer.sh [--console|--gui] [--privatepeer] [--no-versioning] [--hacked]
#                       [--proxy|--proxy-state] [--user LOGIN]
#   stubs/start-peer.sh shutdown      # `Kernel shutdown`: tells the running peer to stop
#   stubs/start-peer.sh stop-server   # stops the stand-in server started in the background
#
# Console (TextPeerGUI) by default, the Swing window (LMPeerGUI) when DISPLAY is set or with --gui.
# --user writes a new state file (default: alice; the stand-in knows the login names in
# users.properties and, as the Quavovel server, checks the login name only).
# --proxy: the peer goes through a local proxy (LocalProxyStandIn, localhost:3128) set with
# -DProxyManager.manual.host/port; --proxy-state: the same proxy as a ProxyInfo in a new state file.
# Install folder: target/peer-home (state file peer.state, log peer.log, written as conf/log4j.xml on the
# Kernel's class path says); the stand-in listens on
# 127.0.0.1:2001 (messages) and 127.0.0.1:80 (web; needs root or CAP_NET_BIND_SERVICE), and writes
# what it receives to target/server-out/received/, its log to target/server-out/standin.log.
# When the Kernel exits with status 1 (its restart after an update, or a failure) it is started
# again, at most 5 times in a row, as the peer's installed launcher does.
set -eu
cd "$(dirname "$0")/.."
ROOT=$PWD
PEER_HOME=$ROOT/target/peer-home
DATA=$ROOT/target/server-data
OUT=$ROOT/target/server-out
CP="$ROOT/target/classes:$ROOT/target/lib/*"
JAVA=(java --add-exports java.base/sun.net.dns=ALL-UNNAMED "-Djdk.net.hosts.file=$PEER_HOME/hosts"
	-Dhttp.protocol=http "-Djava.library.path=$ROOT/target/native" -Dgomez.environment=development
	-DBandwidthManager.benchmark=http://127.0.0.1/bandwidth/large.bin)

case "${1:-}" in
shutdown) exec "${JAVA[@]}" -cp "$CP" com.quavovel.kernel.Kernel shutdown ;;
stop-server) [ -f "$OUT/standin.pid" ] && kill "$(cat "$OUT/standin.pid")" && rm "$OUT/standin.pid"; exit 0 ;;
esac

mode=console; [ -n "${DISPLAY:-}" ] && mode=gui
extra=() user= proxy= proxyinfo=
while [ $# -gt 0 ]; do
	case "$1" in
	--console) mode=console ;;
	--gui) mode=gui ;;
	--privatepeer) extra+=(-DRunAs=privatepeer) ;;
	--no-versioning) extra+=(-Ddisable_versioning=true) ;;
	--hacked) mode=hacked ;;
	--proxy) proxy=3128; extra+=(-DProxyManager.manual.host=localhost -DProxyManager.manual.port=3128) ;;
	--proxy-state) proxy=3128; proxyinfo="<ProxyInfo><mode>1</mode><proxyHost>localhost</proxyHost><proxyPort>3128</proxyPort></ProxyInfo>" ;;
	--user) user=$2; shift ;;
	*) echo "unknown option $1" >&2; exit 2 ;;
	esac
	shift
done

# build if needed
if [ ! -f target/classes/com/quavovel/kernel/Kernel.class ] || ! ls target/lib/*.jar >/dev/null 2>&1; then
	mvn -B -q -DskipTests package
fi

# install folder: KernelUtils.verifyFilesDirs needs jre/lib/ext (with the GUI's image jar)
mkdir -p "$PEER_HOME/jre/lib/ext" "$OUT"
if [ -f target/peergui.jar ]; then
	cp target/peergui.jar "$PEER_HOME/jre/lib/ext/"
elif [ -d src/main/peergui/images ]; then
	jar cfM "$PEER_HOME/jre/lib/ext/peergui.jar" -C src/main/peergui images
fi
if [ -n "$user$proxyinfo" ] || [ ! -f "$PEER_HOME/peer.state" ]; then
	rm -f "$PEER_HOME"/peer.state*
	# the names that resolve: stubs/hosts, this machine's name (NTLM and PAC scripts ask for it) and the
	# update web server of this login, <login>.peer-server.example, as the server's DNS answers for any login
	{ cat stubs/hosts; echo "127.0.0.1 $(hostname)"; echo "127.0.0.1 ${user:-alice}.peer-server.example"; } > "$PEER_HOME/hosts"
	cat > "$PEER_HOME/peer.state" <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<Message ClassName="com.quavovel.kernel.KernelState">
  <QuavovelPeerMetaData>
    <UserInfo><login>${user:-alice}</login></UserInfo>
    <MachineInfo><sysid>-1</sysid><machineName>$(hostname -s)</machineName></MachineInfo>$proxyinfo
  </QuavovelPeerMetaData>
</Message>
EOF
fi
# the log, in the log4j.xml that log4j reads from the class path by itself (a -Dlog4j.configuration
# would be read again by DebugLogging, which drops the appender of the Kernel's log buffer)
mkdir -p "$PEER_HOME/conf"
cat > "$PEER_HOME/conf/log4j.xml" <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE log4j:configuration SYSTEM "log4j.dtd">
<log4j:configuration xmlns:log4j="http://jakarta.apache.org/log4j/">
  <appender name="file" class="org.apache.log4j.FileAppender">
    <param name="File" value="$PEER_HOME/peer.log"/>
    <layout class="org.apache.log4j.PatternLayout"><param name="ConversionPattern" value="%d %-5p [%t] %c{1} - %m%n"/></layout>
  </appender>
  <root><priority value="info"/><appender-ref ref="file"/></root>
</log4j:configuration>
EOF

# the stand-in server, in the background unless it is already running
started=
if ! { [ -f "$OUT/standin.pid" ] && kill -0 "$(cat "$OUT/standin.pid")" 2>/dev/null; }; then
	# the stand-in's data: stubs/server-data, plus the project jars, the FF agent's image and bind.zip
	# that version.xml and the DIG/NSLOOKUP pods fetch (built once, so that their checksums stay the
	# same), and the key of its TLS side (for the messages that come through a proxy)
	rm -rf "$DATA" && cp -r stubs/server-data "$DATA"
	mkdir -p target/server-built/tools/bind
	for p in peerreview/PeerReviewProject heartbeat/HeartBeatProject; do
		jarfile=target/server-built/$(basename $p).jar
		if [ ! -f "$jarfile" ]; then
			printf 'ClassName: com.quavovel.project.%s\n' "${p//\//.}" > target/server-built/manifest
			jar cfm "$jarfile" target/server-built/manifest -C target/classes "com/quavovel/project/${p%/*}"
		fi
		cp "$jarfile" "$DATA/www/lm/"
	done
	[ -f target/server-built/tools/bind/bind.zip ] || jar cfM target/server-built/tools/bind/bind.zip -C stubs/bind .
	cp -r target/server-built/tools "$DATA/www/Linux/"
	# gozilla.zip holds gozilla/gozilla.exe and the (empty) template profile that FFAgent copies, as
	# FFAgent.refreshImage unzips it; the peer downloads it as its part files from gozilla.zip.dir/,
	# named as PartialFileHandler splits: one, under 1 MiB
	image=target/server-built/agents/gozilla/image
	if [ ! -f $image/gozilla.zip ]; then
		mkdir -p $image/gozilla.zip.dir target/server-built/gozilla-image/gozilla/storage/FF35/agt_0_template
		cp stubs/bin/gozilla.exe target/server-built/gozilla-image/gozilla/
		jar cfM $image/gozilla.zip -C target/server-built/gozilla-image gozilla
		cp $image/gozilla.zip $image/gozilla.zip.dir/1_gozilla.zip.part
	fi
	cp -r target/server-built/agents "$DATA/www/lm/"
	[ -f target/server-built/standin.p12 ] || keytool -genkeypair -keystore target/server-built/standin.p12 \
		-storetype PKCS12 -storepass standin -keypass standin -alias standin -keyalg RSA -keysize 2048 \
		-dname CN=glm-ssl-s.quavovel.example -validity 3650 2>/dev/null
	"${JAVA[@]}" -cp "$CP" -Dstandin.keystore=target/server-built/standin.p12 ${proxy:+-Dstandin.proxyPort=$proxy} \
		com.quavovel.standin.QuavovelServerStandIn "$DATA" "$OUT" > "$OUT/standin.log" 2>&1 &
	echo $! > "$OUT/standin.pid"
	started=$!
	until grep -q "server stand-in: messages" "$OUT/standin.log"; do
		kill -0 $started 2>/dev/null || { cat "$OUT/standin.log"; exit 1; }
		sleep 0.2
	done
	echo "Stand-in server started (pid $started), log: $OUT/standin.log"
fi
stop_server() { if [ -n "$started" ]; then kill "$started" 2>/dev/null; rm -f "$OUT/standin.pid"; fi; }
trap stop_server EXIT

# the Kernel, from its install folder (the DIG/NSLOOKUP pods unpack tools/bind there)
args=("$PEER_HOME" peer.state)
case $mode in
console) args+=(console); extra+=(-Djava.awt.headless=true) ;;
hacked) args+=(hacked) ;;
esac
export PATH="$ROOT/stubs/bin:$PATH"
cd "$PEER_HOME"
for i in 1 2 3 4 5 6; do
	rc=0
	"${JAVA[@]}" -cp "$PEER_HOME/conf:$CP" ${extra[@]+"${extra[@]}"} \
		com.quavovel.kernel.Kernel "${args[@]}" || rc=$?
	[ $rc -eq 1 ] || exit $rc
	echo "Kernel exited with status 1: starting it again"
done
exit 1
