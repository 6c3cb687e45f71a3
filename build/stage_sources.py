#!/usr/bin/env python3
"""Copies the sources that the build compiles (build/sources.txt) into one folder.

usage: stage_sources.py SOURCE_ROOT LIST OUT_DIR

LIST holds one pattern a line, relative to SOURCE_ROOT ('*' also crosses '/'): '+pattern' takes
files in, '-pattern' leaves them out; a file is compiled when some '+' line and no '-' line
matches it. Lines starting with '#' are comments.
"""
import fnmatch, os, shutil, sys

root, listing, out = sys.argv[1:4]
rules = [l.strip() for l in open(listing) if l.strip() and not l.startswith("#")]
takes = [r[1:].strip() for r in rules if r.startswith("+")]
leaves = [r[1:].strip().split("  ")[0] for r in rules if r.startswith("-")]
shutil.rmtree(out, ignore_errors=True)
count = 0
for folder, _, files in os.walk(root):
    for name in files:
        rel = os.path.relpath(os.path.join(folder, name), root)
        if any(fnmatch.fnmatchcase(rel, p) for p in takes) and not any(fnmatch.fnmatchcase(rel, p) for p in leaves):
            target = os.path.join(out, rel)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            shutil.copy2(os.path.join(folder, name), target)
            count += 1
print(f"[stage] {count} source files")
