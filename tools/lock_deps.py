#!/usr/bin/env python3
"""Gradle-like dependency lock for Maven.

Reads roots.txt (lines 'scope g:a:v[:type]', scope = compile|test|provided; a line
'force g:a:v' pins a version), walks the POMs in ~/.m2 choosing the highest requested
version of every artifact (as Gradle does), honours the POMs' dependencyManagement as
constraints, aligns KMP root artifacts with their -android/-jvm variants, and writes
 - missing.txt: POMs not yet in ~/.m2 (fetch them with fetch_poms.sh and rerun)
 - deps.xml:    a <dependency> list of the whole closure, each with its real type, the
                scope (compile if reachable from a compile root, else test) and an
                exclusion of *:* so that Maven takes the list exactly as written.
"""
import os, re, sys, xml.etree.ElementTree as ET
REPO = os.environ.get('M2_REPO', os.path.expanduser('~/.m2/repository'))

def vkey(v):
    out = []
    for p in re.split(r'[.\-]', v):
        if p.isdigit(): out.append((2, int(p), ''))
        else:
            q = p.lower(); base = re.sub(r'\d+', '', q)
            out.append((1, {'alpha':0,'beta':1,'rc':2}.get(base, 3), q))
    return out

cache, missing = {}, set()
ATOMIC_GROUPS = ['androidx.lifecycle', 'androidx.compose.ui', 'androidx.compose.runtime',
                 'androidx.compose.foundation', 'androidx.compose.animation', 'androidx.navigation',
                 'androidx.savedstate', 'androidx.datastore', 'androidx.navigationevent']
def load(g, a, v):
    key = (g, a, v)
    if key in cache: return cache[key]
    p = os.path.join(REPO, g.replace('.', '/'), a, v, f'{a}-{v}.pom')
    if not os.path.exists(p):
        missing.add(f'{g}:{a}:{v}'); cache[key] = None; return None
    txt = re.sub(r'\sxmlns=(["\'])[^"\']+\1', ' ', open(p, encoding='utf-8').read(), count=1)
    root = ET.fromstring(txt)
    t = lambda e, n: (e.find(n).text.strip() if e.find(n) is not None and e.find(n).text else None)
    props, pinfo = {}, None
    parent = root.find('parent')
    if parent is not None:
        pinfo = load(t(parent,'groupId'), t(parent,'artifactId'), t(parent,'version'))
        if pinfo: props.update(pinfo['props'])
    pe = root.find('properties')
    if pe is not None:
        for c in pe: props[c.tag] = (c.text or '').strip()
    props['project.version'] = t(root,'version') or v
    props['project.groupId'] = t(root,'groupId') or g
    def sub(s):
        for _ in range(5):
            if s is None: return s
            s2 = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)
            if s2 == s: break
            s = s2
        return s
    def lower(vr):
        m = re.match(r'^[\[\(]([^,\]\)]*)', vr or '')
        return m.group(1).strip() if m else vr
    dm = dict(pinfo['dm']) if pinfo else {}
    cons = []
    for d in root.findall('dependencyManagement/dependencies/dependency'):
        k = (sub(t(d,'groupId')), sub(t(d,'artifactId'))); cv = lower(sub(t(d,'version')))
        if (t(d,'scope') or '') == 'import':
            bom = load(k[0], k[1], cv)          # a BOM: its managed versions count here too
            if bom:
                for bk, bv in bom['dm'].items(): dm.setdefault(bk, bv)
            continue
        dm[k] = cv
        if cv: cons.append((k[0], k[1], cv))
    deps = []
    for d in root.findall('dependencies/dependency'):
        dg, da, dv = sub(t(d,'groupId')), sub(t(d,'artifactId')), sub(t(d,'version'))
        scope = t(d,'scope') or 'compile'
        if scope in ('test','provided','system','import') or (t(d,'optional') or '') == 'true': continue
        dv = lower(dv) if dv else dm.get((dg, da))
        if dv: deps.append((dg, da, dv))
        else: print(f'warning: no version for {dg}:{da} in {g}:{a}:{v}', file=sys.stderr)
    info = {'props': props, 'dm': dm, 'deps': deps, 'cons': cons,
            'packaging': t(root,'packaging') or 'jar'}
    cache[key] = info
    return info

def closure(roots, forced):
    best = {}
    for g, a, v in roots: best[(g, a)] = forced.get((g, a), v)
    changed = True
    while changed:
        changed = False
        for (g, a), v in list(best.items()):
            info = load(g, a, v)
            if not info: continue
            for dg, da, dv in info['deps']:
                k = (dg, da)
                if k in forced: dv = forced[k]
                if k not in best or vkey(dv) > vkey(best[k]): best[k] = dv; changed = True
            for cg, ca, cv in info['cons']:
                k = (cg, ca)
                if k in best and k not in forced and vkey(cv) > vkey(best[k]): best[k] = cv; changed = True
        for (g, a), v in list(best.items()):
            for suf in ('-android', '-jvm'):
                rk = (g, a[:-len(suf)])
                if a.endswith(suf) and rk in best and rk not in forced and vkey(v) > vkey(best[rk]):
                    best[rk] = v; changed = True
        # AndroidX atomic groups (Gradle aligns them through its module metadata)
        for grp in ATOMIC_GROUPS:
            vs = [v for (g, a), v in best.items() if g == grp]
            if not vs: continue
            top = max(vs, key=vkey)
            for (g, a), v in list(best.items()):
                if g == grp and v != top and (g, a) not in forced: best[(g, a)] = top; changed = True
    return best

def main():
    roots = {'compile': [], 'test': [], 'provided': []}; forced = {}
    for line in open(sys.argv[1] if len(sys.argv) > 1 else 'roots.txt'):
        line = line.split('#')[0].strip()
        if not line: continue
        scope, coord = line.split()
        g, a, v = coord.split(':')[:3]
        if scope == 'force': forced[(g, a)] = v
        else: roots[scope].append((g, a, v))
    main_set = closure(roots['compile'], forced)
    full = closure(roots['compile'] + roots['test'], forced)
    open('missing.txt', 'w').write(''.join(m + '\n' for m in sorted(missing)))
    if missing:
        print(f'{len(missing)} POMs missing: run fetch_poms.sh missing.txt and rerun'); return
    ex = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
    lines = []
    for (g, a) in sorted(full):
        v = full[(g, a)]
        typ = cache[(g, a, v)]['packaging']
        if typ in ('bundle', 'pom'): typ = 'jar' if typ == 'bundle' else 'pom'
        if typ == 'pom': continue
        # a KMP root (metadata only) is left out when its -android or -jvm variant is there
        # (unless roots.txt names it: com.posthog:posthog is a plain jar beside posthog-android)
        named = any((g, a) == (rg, ra) for rs in roots.values() for rg, ra, _ in rs)
        if not named and ((g, a + '-android') in full or (g, a + '-jvm') in full): continue
        scope = 'compile' if (g, a) in main_set else 'test'
        ts = '' if typ == 'jar' else f'<type>{typ}</type>'
        ss = '' if scope == 'compile' else f'<scope>{scope}</scope>'
        lines.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{ts}{ss}{ex}</dependency>')
    for g, a, v in roots['provided']:
        lines.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><scope>provided</scope>{ex}</dependency>')
    open('deps.xml', 'w').write('\n'.join(lines) + '\n')
    print(len(lines), 'dependencies written to deps.xml')

main()

# optional: splice deps.xml into a pom between the BEGIN/END locked dependencies comments
if len(sys.argv) > 2 and os.path.exists('deps.xml') and not missing:
    pom = open(sys.argv[2]).read()
    b = pom.index('<!-- BEGIN locked dependencies')
    b = pom.index('\n', pom.index('-->', b)) + 1
    e = pom.index('    <!-- END locked dependencies')
    open(sys.argv[2], 'w').write(pom[:b] + open('deps.xml').read() + pom[e:])
    print('spliced into', sys.argv[2])
