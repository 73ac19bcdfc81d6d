#!/usr/bin/env python3
"""Rewrites an unpacked AAR's res folder in place so Debian's aapt (v1, API 29 framework) accepts it.
Usage: fixres.py <framework-names.txt (type/name per line)> <res dir>"""
import os, re, sys

known = set(l.strip() for l in open(sys.argv[1]) if l.strip())
res = sys.argv[2]
ATTR_FMT = 'reference|string|color|dimension|boolean|integer|float|fraction'

def known_attr(n): return ('attr/' + n) in known
def known_ref(kind, t, n):
    t = 'attr' if kind == '?' else t
    return (t + '/' + n) in known

REF = re.compile(r'([@?])(?:\*)?android:(?:([a-z]+)/)?([A-Za-z0-9_.]+)')
def bad_refs(s):
    for m in REF.finditer(s):
        kind, t, n = m.group(1), m.group(2) or 'attr', m.group(3)
        if not known_ref(kind, t, n): return True
    return False

def fix_values(x):
    x = re.sub(r'<id\s+name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', x)
    x = re.sub(r'<id\s+name="([^"]*)"\s*>\s*</id>', r'<item type="id" name="\1"/>', x)
    # declare-styleable: unknown android: attrs become local attrs android_<name>
    def styleable(m):
        def a(mm):
            n = mm.group(1)
            if known_attr(n): return mm.group(0)
            return '<attr name="android_%s" format="%s"/>' % (n, ATTR_FMT)
        return re.sub(r'<attr\s+name="android:([A-Za-z0-9_]+)"[^>]*?/>', a, m.group(0))
    x = re.sub(r'<declare-styleable\b.*?</declare-styleable>', styleable, x, flags=re.S)
    # items naming unknown android: attributes
    def item(m):
        n = m.group(1)
        return m.group(0) if known_attr(n) else ''
    x = re.sub(r'\s*<item\s+name="android:([A-Za-z0-9_]+)"[^>]*?(?:/>|>.*?</item>)', item, x, flags=re.S)
    # simple elements whose value references unknown framework resources
    def simple(m):
        return '' if bad_refs(m.group(3)) else m.group(0)
    x = re.sub(r'\s*<(item|color|dimen|drawable|integer|bool|string|style)\b([^>]*)>([^<]*)</\1>', simple, x)
    x = re.sub(r'\s*<(macro|overlayable|staging-public-group)\b.*?</\1>', '', x, flags=re.S)
    return x

ATTR = re.compile(r'\s+android:([A-Za-z0-9_]+)="([^"]*)"')
def fix_other(x):
    def a(m):
        if not known_attr(m.group(1)): return ''
        if bad_refs(m.group(2)): return ''
        return m.group(0)
    # only inside tags
    def tag(m): return ATTR.sub(a, m.group(0))
    return re.sub(r'<[A-Za-z][^<>]*>', tag, x)

for d, _, files in os.walk(res):
    isval = os.path.basename(d).startswith('values')
    for f in files:
        if not f.endswith('.xml'): continue
        p = os.path.join(d, f)
        with open(p, encoding='utf-8') as fh: x = fh.read()
        y = fix_values(x) if isval else fix_other(x)
        if y != x:
            with open(p, 'w', encoding='utf-8') as fh: fh.write(y)
