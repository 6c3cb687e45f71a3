#!/usr/bin/env python3
"""Links the app's resources and every AAR's resources into one table with Debian's aapt, and
writes R.java for the app and for each library package, plus Robolectric's test_config.properties.

usage: aapt_link.py MANIFEST APP_RES AAR_RES_DIR WORK_DIR GEN_DIR TEST_CONFIG

Debian's framework-res.apk is API 29: attributes of later APIs that AAR resources name are
dropped from copies of those resources, and aapt2-only syntax is rewritten for aapt 1.
"""
import os, re, shutil, subprocess, sys

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
manifest, app_res, aar_res, work, gen, test_config = map(os.path.abspath, sys.argv[1:7])

os.makedirs(work, exist_ok=True)
attrs_file = os.path.join(work, "framework-attrs.txt")
if not os.path.exists(attrs_file):
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True, check=True).stdout
    names = sorted(set(re.findall(r"spec resource 0x[0-9a-f]+ android:attr/(\w+)", dump)))
    with open(attrs_file, "w") as out:
        out.write("\n".join(names))
known = set(open(attrs_file).read().split())

UNKNOWN_ATTR = re.compile(r'\s+android:(\w+)\s*=\s*"[^"]*"')
ITEM = re.compile(r'\s*<item\s+name="android:(\w+)"[^>]*?(/>|>.*?</item>)', re.S)
ATTR = re.compile(r'\s*<attr\s+name="android:(\w+)"[^>]*?(/>|>.*?</attr>)', re.S)
AAPT2_ONLY = re.compile(r'\s*<(macro|overlayable|staging-public-group|staging-public-group-final|public-group)\b.*?(/>|</\1>)', re.S)


def clean(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = AAPT2_ONLY.sub("", text)
    text = ITEM.sub(lambda m: m.group(0) if m.group(1) in known else "", text)
    text = ATTR.sub(lambda m: m.group(0) if m.group(1) in known else "", text)
    text = UNKNOWN_ATTR.sub(lambda m: m.group(0) if m.group(1) in known else "", text)
    return text


res_dirs, packages = [], []
clean_root = os.path.join(work, "aar-res")
shutil.rmtree(clean_root, ignore_errors=True)
for stem in sorted(os.listdir(aar_res)):
    src = os.path.join(aar_res, stem)
    package = open(os.path.join(src, "package.txt")).read().strip()
    r_txt = os.path.join(src, "R.txt")
    if package and os.path.exists(r_txt) and os.path.getsize(r_txt) > 0 and package not in packages:
        packages.append(package)
    if not os.path.isdir(os.path.join(src, "res")):
        continue
    dst = os.path.join(clean_root, stem, "res")
    for folder, _, files in os.walk(os.path.join(src, "res")):
        for name in files:
            rel = os.path.relpath(os.path.join(folder, name), os.path.join(src, "res"))
            target = os.path.join(dst, rel)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            if name.endswith(".xml"):
                with open(os.path.join(folder, name), encoding="utf-8") as f:
                    text = f.read()
                with open(target, "w", encoding="utf-8") as f:
                    f.write(clean(text))
            else:
                shutil.copyfile(os.path.join(folder, name), target)
    res_dirs.append(dst)

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(work, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", manifest, "-S", app_res]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-I", FRAMEWORK, "--min-sdk-version", "26", "--target-sdk-version", "35",
        "--extra-packages", ":".join(p for p in packages if p != "com.altalin"),
        "-J", gen, "-F", apk]
subprocess.run(cmd, check=True)

os.makedirs(os.path.dirname(test_config), exist_ok=True)
with open(test_config, "w") as out:
    out.write(f"android_merged_manifest={manifest}\n")
    out.write(f"android_resource_apk={apk}\n")
    out.write("android_custom_package=com.altalin\n")
