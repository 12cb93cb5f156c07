#!/bin/sh
# Stand-in for the GI home's root script: -unlock stops the home's stack, -patch starts it again.
# The stack is down while <GI home>/crs/stack.down exists.
down=$(cd "$(dirname "$0")/.." && pwd)/stack.down
case $1 in
  -unlock|-prepatch) touch "$down"; echo "rootcrs: stack stopped" ;;
  -patch|-postpatch) rm -f "$down"; echo "rootcrs: stack started" ;;
  *) echo "rootcrs: unknown option $1" >&2; exit 1 ;;
esac
