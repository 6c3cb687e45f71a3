#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied: their classes (classes.jar and libs/*.jar) into one class
folder, and their res/, R.txt and package name into one folder per AAR, for aapt.

usage: unpack_aars.py AAR_DIR CLASSES_DIR RES_DIR

Kotlin module files are renamed per AAR (they would overwrite each other), service files are
appended, signatures and manifests are dropped.
"""
import io, os, re, shutil, sys, zipfile

aar_dir, classes_dir, res_dir = sys.argv[1:4]
for d in (classes_dir, res_dir):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)


def unpack_jar(data, stem):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            name = entry.filename
            if entry.is_dir() or name.startswith("META-INF/versions/9/module-info") or name == "module-info.class":
                continue
            upper = name.upper()
            if upper == "META-INF/MANIFEST.MF" or re.match(r"META-INF/[^/]+\.(SF|RSA|DSA|EC)$", upper):
                continue
            body = jar.read(name)
            if name.startswith("META-INF/") and name.endswith(".kotlin_module"):
                name = f"META-INF/{stem}-{os.path.basename(name)}"
            target = os.path.join(classes_dir, name)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            if name.startswith("META-INF/services/") and os.path.exists(target):
                with open(target, "ab") as out:
                    out.write(b"\n" + body)
            else:
                with open(target, "wb") as out:
                    out.write(body)


for file in sorted(os.listdir(aar_dir)):
    if not file.endswith(".aar"):
        continue
    stem = file[:-4]
    with zipfile.ZipFile(os.path.join(aar_dir, file)) as aar:
        names = aar.namelist()
        for name in names:
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                unpack_jar(aar.read(name), stem)
        own = os.path.join(res_dir, stem)
        os.makedirs(own)
        for name in names:
            if name.startswith("res/") and not name.endswith("/"):
                target = os.path.join(own, name)
                os.makedirs(os.path.dirname(target), exist_ok=True)
                with open(target, "wb") as out:
                    out.write(aar.read(name))
        if "R.txt" in names:
            with open(os.path.join(own, "R.txt"), "wb") as out:
                out.write(aar.read("R.txt"))
        manifest = aar.read("AndroidManifest.xml").decode("utf-8", "replace")
        package = re.search(r'package\s*=\s*"([^"]+)"', manifest)
        with open(os.path.join(own, "package.txt"), "w") as out:
            out.write(package.group(1) if package else "")
