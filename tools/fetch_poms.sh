#!/bin/bash
# fetch_poms.sh missing.txt : download the listed POMs (no transitive) with mvn
set -e
f=$1; d=$(mktemp -d)
{
echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>fetch</artifactId><version>1</version><packaging>pom</packaging><dependencies>'
while IFS=: read g a v; do [ -z "$g" ] && continue
echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done < $f
echo '</dependencies></project>'
} > $d/pom.xml
mvn -q -B ${M2_REPO:+-Dmaven.repo.local=$M2_REPO} -f $d/pom.xml dependency:resolve -Dmdep.failOnMissing=false 2>&1 | grep -E 'ERROR|WARN' | head -20 || true
