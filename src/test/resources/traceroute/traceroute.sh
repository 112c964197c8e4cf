#!/bin/sh
# Prints a trace to $1 the way "traceroute -n" does: private hops first, a silent hop, a "<1 ms" time,
# a pause after the first hop.
cat <<END
traceroute to $1 ($1), 30 hops max, 60 byte packets
 1  192.168.1.1  0.512 ms  0.498 ms  0.473 ms
END
sleep 0.3
cat <<END
 2  10.20.0.1  3.0 ms  2.0 ms  4.0 ms
 3  * * *
 4  198.51.100.7  12.0 ms  11.0 ms  13.0 ms
 5  172.16.5.5  14.0 ms  <1 ms  15.0 ms
 6  $1  20.0 ms  21.0 ms  22.0 ms
END
