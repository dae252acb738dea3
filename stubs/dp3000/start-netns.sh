#!/bin/bash
# Runs the DP3000 stand-in (dp3000_standin.py, a stand-in for the device) in a network namespace
# of its own, so that testMain's UDP broadcast (menu 0) reaches it. Run as root:
#   stubs/dp3000/start-netns.sh [NAME]        (NAME defaults to dp3000)
# It makes namespace NAME (stand-in, 10.77.0.2) and NAME-c (client, 10.77.0.1), joined by a veth
# pair; in NAME-c the broadcast address 255.255.255.255 is routed to that veth, so nothing leaves
# the two namespaces. Run the console program in NAME-c and give it the reader IP 10.77.0.2:
#   ip netns exec dp3000-c java -cp target/classes testMain
# Lines typed here go to the stand-in (swipe, sip). Ctrl-C stops it and removes both namespaces.
set -e
ns=${1:-dp3000}
ip netns add "$ns"
trap 'kill $pid 2>/dev/null; ip netns del "$ns"; ip netns del "$ns-c" 2>/dev/null' EXIT
trap 'exit 0' INT TERM
ip netns add "$ns-c"
ip -n "$ns" link add v0 type veth peer name v1 netns "$ns-c"
ip -n "$ns" addr add 10.77.0.2/24 dev v0
ip -n "$ns-c" addr add 10.77.0.1/24 dev v1
ip -n "$ns" link set lo up
ip -n "$ns" link set v0 up
ip -n "$ns-c" link set lo up
ip -n "$ns-c" link set v1 up
ip -n "$ns-c" route add 255.255.255.255/32 dev v1
ip netns exec "$ns" python3 "$(dirname "$0")/dp3000_standin.py" --bind 0.0.0.0 <&0 &
pid=$!
wait $pid
