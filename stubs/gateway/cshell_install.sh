#!/bin/sh
# Stand-in for the shell's update installer a gateway serves: it installs nothing, it leaves the marker file
# cshell_updated beside itself so a run can see it ran.
dir=$(cd "$(dirname "$0")" && pwd)
date > "$dir/cshell_updated"
echo "cshell_install.sh stand-in: update marker written to $dir/cshell_updated"
