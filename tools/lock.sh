#!/bin/bash
# Regenerates the locked <dependency> block of ../pom.xml from roots.txt.
# Needs python3 and mvn; downloads only POMs (M2_REPO= another local repository if wanted).
set -e
cd "$(dirname "$0")"
for i in $(seq 1 12); do
  python3 lock_deps.py roots.txt ../pom.xml
  [ -s missing.txt ] || exit 0
  ./fetch_poms.sh missing.txt
done
echo "POMs still missing after 12 rounds:"; cat missing.txt; exit 1
