#!/usr/bin/env python3
"""The Android part of the Maven build, run in generate-sources (see pom.xml).

Installs Capacitor from npm where node_modules lacks it, unpacks the AARs that Maven copied to
target/aars (classes into target/aar-classes, patched copies of their res for Debian's aapt 1),
links all resources into target/resources.ap_ with ids pinned to the committed R classes, writes
the R classes of Capacitor and the androidx libraries to target/generated-sources/r, and tells
Robolectric where the manifest and the resource apk are. Everything it writes is under target/.
"""
import io
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
ASSETS = os.path.join(TARGET, "assets")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
CAPACITOR = os.path.join(ROOT, "node_modules", "@capacitor", "android", "capacitor", "src", "main")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
COMMITTED_R = ["src/main/java/app/fennevex/mobile/R.java", "src/main/java/androidx/coordinatorlayout/R.java"]
# Library packages whose classes read an R of their own; coordinatorlayout's R is committed.
LIBRARY_R = ["androidx.activity", "androidx.appcompat", "androidx.appcompat.resources",
             "androidx.browser", "androidx.core", "androidx.core.splashscreen", "androidx.fragment",
             "androidx.lifecycle.runtime", "androidx.lifecycle.viewmodel", "androidx.savedstate",
             "androidx.startup"]
# Flag names that coordinatorlayout's committed R holds as ids, which aapt 1 makes no ids of.
FLAG_IDS = ["bottom", "end", "left", "none", "right", "start", "top"]
# Type slots the committed R leaves free; slot 1 stays empty, or aapt 1 wants attr there.
FREE_TYPES = [0x04, 0x06, 0x09, 0x0a, 0x0f] + list(range(0x11, 0x30))


def patch_xml(text):
    """What aapt 1 against API 29's framework cannot read in the libraries' res."""
    text = "".join(line for line in text.splitlines(True) if "android:lStar" not in line)
    return re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)


def unpack_aars():
    classes = os.path.join(TARGET, "aar-classes")
    shutil.rmtree(classes, ignore_errors=True)
    shutil.rmtree(os.path.join(TARGET, "aar-res"), ignore_errors=True)
    res_dirs = []
    aars = os.path.join(TARGET, "aars")
    for name in sorted(os.listdir(aars)):
        res = os.path.join(TARGET, "aar-res", name[:-4])
        with zipfile.ZipFile(os.path.join(aars, name)) as aar:
            for entry in aar.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with zipfile.ZipFile(io.BytesIO(aar.read(entry))) as jar:
                        jar.extractall(classes)
                elif entry.startswith("res/") and not entry.endswith("/"):
                    folder = entry.split("/")[1]
                    version = re.search(r"-v(\d+)$", folder)
                    if version and int(version.group(1)) >= 30:
                        continue
                    data = aar.read(entry)
                    if entry.endswith(".xml"):
                        data = patch_xml(data.decode("utf-8")).encode("utf-8")
                    path = os.path.join(res, entry)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, "wb") as out:
                        out.write(data)
        if os.path.isdir(os.path.join(res, "res")):
            res_dirs.append(os.path.join(res, "res"))
    return res_dirs


def aapt(res_dirs, java_dir, apk, symbols=None):
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", MANIFEST, "-I", FRAMEWORK, "-A", ASSETS, "-J", java_dir,
               "--custom-package", "com.getcapacitor.android",
               "--extra-packages", ":".join(LIBRARY_R),
               "--min-sdk-version", "23", "--target-sdk-version", "35", "-F", apk]
    for res in res_dirs:
        command += ["-S", res]
    if symbols:
        command += ["--output-text-symbols", symbols]
    os.makedirs(java_dir, exist_ok=True)
    subprocess.run(command, check=True)


def committed_ids():
    """(type, name as in R) -> id, from the committed R classes."""
    ids = {}
    for path in COMMITTED_R:
        kind = None
        with open(os.path.join(ROOT, path), encoding="utf-8") as source:
            for line in source:
                found = re.search(r"static final class (\w+)", line)
                if found:
                    kind = found.group(1)
                found = re.search(r"public static int (\w+) = (\d+);", line)
                if found and kind != "styleable":
                    ids[(kind, found.group(1))] = int(found.group(2))
    return ids


def style_names(res_dirs):
    """R's names of styles, with underscores, mapped to their names in res, with dots."""
    names = {}
    for res in res_dirs:
        for folder in os.listdir(res):
            if not folder.startswith("values"):
                continue
            for name in os.listdir(os.path.join(res, folder)):
                with open(os.path.join(res, folder, name), encoding="utf-8") as values:
                    for style in re.findall(r'<style\s+name="([^"]+)"', values.read()):
                        names[style.replace(".", "_")] = style
    return names


def public_xml(symbols, res_dirs):
    present = {}
    with open(symbols, encoding="utf-8") as text:
        for line in text:
            parts = line.split()
            if parts[0] == "int" and parts[1] != "styleable":
                present.setdefault(parts[1], []).append(parts[2])
    pinned = committed_ids()
    styles = style_names(res_dirs)
    free = iter(FREE_TYPES)
    lines = []
    for kind, names in sorted(present.items()):
        kept = [(name, pinned[(kind, name)]) for name in names if (kind, name) in pinned]
        if not kept:
            kept = [(sorted(names)[0], 0x7f000000 | next(free) << 16)]
        for name, number in kept:
            real = styles.get(name, name) if kind == "style" else name
            lines.append(f'  <public type="{kind}" name="{real}" id="0x{number:08x}"/>')
            if kind == "id":
                # aapt 1 reads public.xml before the layouts that make these ids with @+id.
                lines.append(f'  <item type="id" name="{name}"/>')
    return "<resources>\n" + "\n".join(lines) + "\n</resources>\n"


def main():
    if not os.path.isdir(CAPACITOR):
        subprocess.run(["npm", "ci", "--no-audit", "--no-fund"], cwd=ROOT, check=True)
    library_res = unpack_aars()

    shutil.rmtree(ASSETS, ignore_errors=True)
    shutil.copytree(os.path.join(CAPACITOR, "assets"), ASSETS)
    shutil.copytree(os.path.join(ROOT, "src", "main", "assets"), ASSETS, dirs_exist_ok=True)

    extra = os.path.join(TARGET, "res-extra")
    shutil.rmtree(extra, ignore_errors=True)
    os.makedirs(os.path.join(extra, "values"))
    with open(os.path.join(extra, "values", "ids.xml"), "w", encoding="utf-8") as ids:
        ids.write("<resources>\n" + "".join(f'  <item type="id" name="{name}"/>\n' for name in FLAG_IDS)
                  + "</resources>\n")
    res_dirs = [os.path.join(ROOT, "src", "main", "res"), os.path.join(CAPACITOR, "res"), extra] + library_res

    first = os.path.join(TARGET, "aapt-first")
    shutil.rmtree(first, ignore_errors=True)
    aapt(res_dirs, os.path.join(first, "java"), os.path.join(first, "resources.ap_"), first)
    with open(os.path.join(extra, "values", "public.xml"), "w", encoding="utf-8") as public:
        public.write(public_xml(os.path.join(first, "R.txt"), res_dirs))

    java = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(java, ignore_errors=True)
    aapt(res_dirs, java, os.path.join(TARGET, "resources.ap_"))
    # core's classes read the styleable index of android:lStar, whose lines were dropped above.
    core_r = os.path.join(java, "androidx", "core", "R.java")
    with open(core_r, encoding="utf-8") as source:
        text = source.read()
    text = re.sub(r"(public static final int ColorStateListItem_lStar\s*=\s*\d+;)",
                  r"\1 public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;", text)
    with open(core_r, "w", encoding="utf-8") as out:
        out.write(text)

    config = os.path.join(TARGET, "robolectric-config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as properties:
        properties.write(f"android_merged_manifest={MANIFEST}\n"
                         f"android_resource_apk={os.path.join(TARGET, 'resources.ap_')}\n"
                         "android_custom_package=app.fennevex.mobile\n")


if __name__ == "__main__":
    main()
