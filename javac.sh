#!/bin/sh
# The compiler the build forks: javac with the module flags of jvm.args, which javac cannot
# read through the @file of arguments that Maven hands it.
exec javac @"$(dirname "$0")/target/jvm.args" "$@"
