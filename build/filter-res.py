#!/usr/bin/env python3
"""Makes aapt2-era AAR res folders acceptable to Debian's aapt (Android 10 aapt1) linked against the
API 29 framework-res.apk. Usage: filter-res.py RES_ROOT FRAMEWORK_ATTRS_FILE   (edits in place, prints what it dropped)
 (a) <id name="x"/>  (aapt2 shorthand)           -> <item name="x" type="id"/>
 (c) a file in an API-qualified folder (-vNN) naming an @android: resource unknown to API 29
     (e.g. drawable-v31 with @android:dimen/system_app_widget_background_radius), or any file of a folder
     for API 30 and up (enum values such as windowLayoutInDisplayCutoutMode="always") -> dropped; the base folder's file stays
 (d) such a file of an API 30+ folder that no lower folder has -> moved to the unqualified folder, filtered as (b)
 (b) android:ATTR unknown to API 29 (e.g. lStar)  -> dropped: <attr name="android:X"/> in declare-styleable,
     <item name="android:X"> in styles, and android:X="..." attributes in XML files
"""
import os, re, shutil, sys
root, attrs_file, res_file = sys.argv[1], sys.argv[2], sys.argv[3]
known = set(open(attrs_file).read().split())
known_res = set(open(res_file).read().split())
dropped = {}
def unknown(m):
    return m.group(1) not in known
for lib in sorted(os.listdir(root)):
    for folder in sorted(os.listdir(os.path.join(root, lib))):
        path = os.path.join(root, lib, folder)
        for fn in os.listdir(path):
            if not fn.endswith(".xml"):
                continue
            f = os.path.join(path, fn)
            s = o = open(f, encoding="utf-8").read()
            api = re.search(r"-v(\d+)", folder)
            unknown_res = any(r not in known_res for r in re.findall(r"@android:([a-z]+/[A-Za-z0-9_.]+)", s))
            if api and (int(api.group(1)) >= 30 or unknown_res):
                os.remove(f)
                # (d) a file that only an API 30+ folder has (Glance's layout-v31 box layouts) moves to
                # the folder without the API qualifier, its unknown attributes dropped as in (b),
                # so that the library's R class still names it.
                base = os.path.join(root, lib, re.sub(r"-v\d+", "", folder))
                if (not unknown_res and not folder.startswith("values") and not os.path.exists(os.path.join(base, fn))
                        and not os.path.exists(os.path.join(base + "-v29", fn))):
                    os.makedirs(base, exist_ok=True)
                    f = os.path.join(base, fn)
                    o = ""
                else:
                    dropped[f"{lib}/{folder}/{fn}"] = 1
                    continue
            s = re.sub(r'<id name="([^"]*)"\s*/>', r'<item name="\1" type="id"/>', s)
            def d(pat, s):
                def rep(m):
                    if m.group(1) in known: return m.group(0)
                    dropped["android:" + m.group(1)] = dropped.get("android:" + m.group(1), 0) + 1
                    return ""
                return re.sub(pat, rep, s, flags=re.S)
            s = d(r'\s*<attr name="android:([A-Za-z_]+)"\s*/>', s)
            s = d(r'\s*<item name="android:([A-Za-z_]+)"[^>]*>.*?</item>', s)
            s = d(r'\s+android:([A-Za-z_]+)="[^"]*"', s)
            if s != o:
                open(f, "w", encoding="utf-8").write(s)
for k, v in sorted(dropped.items()):
    print(f"filter-res: dropped {k} x{v}")
