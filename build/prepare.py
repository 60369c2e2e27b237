#!/usr/bin/env python3
"""generate-sources step of the Maven build (see README.md, "How the build works").

1. Copies src/main/java, less what not-in-build.txt lists, to target/generated-sources/app.
2. Unpacks each AAR that maven-dependency-plugin copied to target/aars: its classes into target/classes,
   its res/ (rewritten where Debian's aapt 1 rejects it) to target/aar/<name>/.
3. Copies src/main/res to target/res with a values/public.xml that gives each resource the project writes under a
   name of the checked-in com.vellevik.lib_base.R or com.vellevik.lib_res.R the same id; then runs aapt: the
   app's R.java, target/R.txt and target/resources.ap_ (read by Robolectric).
4. Writes an R class for each AAR package, with the values of the app's R.txt.
5. Writes the view binding classes of the layouts whose binding the code names (build/viewbinding.py).
"""
import glob, os, re, shutil, subprocess, sys, zipfile

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import viewbinding

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
SRC = os.path.join(ROOT, "src", "main", "java")
APP_SRC = os.path.join(TARGET, "generated-sources", "app")
GEN = os.path.join(TARGET, "generated-sources", "aapt")
CLASSES = os.path.join(TARGET, "classes")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANY_FORMAT = "reference|string|integer|boolean|color|float|dimension|fraction"
MODULE_R_PACKAGES = ["vzan.live.chuan_shan_jia"]
OWN_R_PACKAGES = {"com.norvovia", "com.vellevik.lib_base", "com.vellevik.lib_res", "cn.lanvadex.ly"}


def copy_sources():
    left_out = []
    with open(os.path.join(ROOT, "not-in-build.txt")) as f:
        for line in f:
            line = line.split("#")[0].strip().strip("/")
            if line:
                left_out.append(line)
    shutil.rmtree(APP_SRC, ignore_errors=True)
    for dirpath, _, files in os.walk(SRC):
        for name in files:
            rel = os.path.relpath(os.path.join(dirpath, name), SRC)
            if any(rel == p or rel.startswith(p + "/") for p in left_out):
                continue
            dst = os.path.join(APP_SRC, rel)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            shutil.copy2(os.path.join(dirpath, name), dst)


def framework_attrs():
    cache = os.path.join(TARGET, "framework-attrs.txt")
    if not os.path.exists(cache):
        out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
        names = sorted(set(re.findall(r"android:attr/(\w+)", out)))
        with open(cache, "w") as f:
            f.write("\n".join(names))
    with open(cache) as f:
        return set(f.read().split())


def patch_res(res, known):
    """Rewrites an AAR's res/ in place so that aapt 1 (Android 10) accepts it."""
    for d in glob.glob(os.path.join(res, "*")):
        m = re.search(r"-v(\d+)(-|$)", os.path.basename(d))
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(d)
    macros = {}
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()):
                macros[name] = value
    unknown = lambda a: a not in known
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = orig = f.read()
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
            text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
            text = re.sub(r"<dimen( name=\"[^\"]+\")>([^<]*%)</dimen>",
                          r'<item type="dimen" format="fraction"\1>\2</item>', text)
            text = re.sub(r'<attr name="android:(\w+)"\s*/>',
                          lambda m: m.group(0) if not unknown(m.group(1)) else '<attr name="android_%s" format="%s"/>' % (m.group(1), ANY_FORMAT), text)
            text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',
                          lambda m: m.group(0) if not unknown(m.group(1)) else "", text)
        else:
            text = re.sub(r'"@id/', '"@+id/', text)
            text = re.sub(r'\s+android:(\w+)="[^"]*"',
                          lambda m: m.group(0) if not unknown(m.group(1)) else "", text)
        if text != orig:
            with open(path, "w", encoding="utf-8") as f:
                f.write(text)


def unpack_aars(known):
    aars = []
    os.makedirs(CLASSES, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(TARGET, "aar", name)
        stamp = os.path.join(out, ".unpacked")
        if not (os.path.exists(stamp) and os.path.getmtime(stamp) >= max(os.path.getmtime(aar), os.path.getmtime(__file__))):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:  # native libraries (.so) can't load on the JVM: left packed
                z.extractall(out, [n for n in z.namelist() if not n.endswith(".so")])
            if os.path.isdir(os.path.join(out, "res")):
                patch_res(os.path.join(out, "res"), known)
            open(stamp, "w").close()
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for info in z.infolist():
                        if info.filename.startswith("META-INF/") and not (info.filename.startswith("META-INF/services")
                                                                     or info.filename.endswith(".kotlin_module")):
                            continue
                        if not os.path.exists(os.path.join(CLASSES, info.filename)):
                            z.extract(info, CLASSES)
        aars.append(out)
    return aars


CHECKED_IN_R = ["com/vellevik/lib_base/R.java", "com/vellevik/lib_res/R.java"]
FILE_TYPES = {"layout", "drawable", "mipmap", "xml", "anim", "animator", "color", "raw", "font", "menu"}


def stage_res():
    """target/res: the app's res/ plus values/public.xml (and ids it pins) for the checked-in R classes."""
    res = os.path.join(TARGET, "res")
    shutil.rmtree(res, ignore_errors=True)
    shutil.copytree(os.path.join(ROOT, "src/main/res"), res)
    fixed = {}
    for path in CHECKED_IN_R:
        typ = None
        with open(os.path.join(SRC, path), encoding="utf-8") as f:
            for line in f:
                m = re.search(r"static final class (\w+)", line)
                if m:
                    typ = m.group(1)
                m = re.search(r"static int (\w+) =\s*(\d+);", line)
                if m and typ != "styleable":
                    fixed[(typ, m.group(1))] = int(m.group(2))
    defined, ids = set(), set()
    for d in os.listdir(res):
        folder = d.split("-")[0]
        for name in os.listdir(os.path.join(res, d)):
            path = os.path.join(res, d, name)
            with open(path, encoding="utf-8", errors="replace") as f:
                text = f.read() if name.endswith(".xml") else ""
            if folder in FILE_TYPES:
                defined.add((folder, name.split(".")[0]))
            if folder == "values":
                for tag, n in re.findall(r"<(string|color|dimen|style|attr|bool|integer|array|string-array|"
                                         r"integer-array|plurals|declare-styleable|drawable)\s+name=\"([^\"]+)\"", text):
                    tag = {"string-array": "array", "integer-array": "array", "declare-styleable": "styleable"}.get(tag, tag)
                    defined.add((tag, n))
                for typ, n in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text) + \
                        [(t, n) for n, t in re.findall(r'<item\s+name="([^"]+)"\s+type="(\w+)"', text)]:
                    defined.add((typ, n))
                    if typ == "id":
                        ids.add(n)
            for n in re.findall(r'"@\+id/(\w+)"', text):
                defined.add(("id", n))
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for (typ, name), value in sorted(fixed.items()):
        if (typ, name) in defined:
            lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (typ, name, value))
            if typ == "id" and name not in ids:
                lines.append('    <item type="id" name="%s"/>' % name)
    lines.append("</resources>")
    with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")
    return res


def run_aapt(aars):
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"),
           "-S", stage_res()]
    for a in aars:
        if os.path.isdir(os.path.join(a, "res")):
            cmd += ["-S", os.path.join(a, "res")]
    assets = os.path.join(ROOT, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    # Modules of the original project whose code reads resources through their own R class.
    cmd += ["--extra-packages", ":".join(MODULE_R_PACKAGES)]
    cmd += ["-I", FRAMEWORK, "-J", GEN, "--output-text-symbols", TARGET, "-F", os.path.join(TARGET, "resources.ap_")]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit("aapt failed")


def write_aar_r_classes(aars):
    values = {}
    with open(os.path.join(TARGET, "R.txt")) as f:
        for line in f:
            kind, typ, name, value = line.rstrip("\n").split(" ", 3)
            values[(typ, name)] = value
    packages = {}
    for a in aars:
        rtxt = os.path.join(a, "R.txt")
        if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        with open(os.path.join(a, "AndroidManifest.xml"), encoding="utf-8") as f:
            pkg = re.search(r'package="([^"]+)"', f.read()).group(1)
        if pkg in OWN_R_PACKAGES:
            continue
        with open(rtxt) as f:
            for line in f:
                parts = line.split(" ", 3)
                if len(parts) == 4:
                    packages.setdefault(pkg, {}).setdefault(parts[1], {})[parts[2]] = parts[0]
    for pkg, types in packages.items():
        lines = ["package %s;" % pkg, "", "public final class R {"]
        for typ in sorted(types):
            lines.append("  public static final class %s {" % typ)
            for name, kind in sorted(types[typ].items()):
                value = values.get((typ, name))
                if kind == "int[]":
                    lines.append("    public static final int[] %s = %s;" % (name, value or "{}"))
                else:
                    lines.append("    public static final int %s = %s;" % (name, value or "0"))
            lines.append("  }")
        lines.append("}")
        d = os.path.join(GEN, *pkg.split("."))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, "R.java"), "w") as f:
            f.write("\n".join(lines) + "\n")


def main():
    copy_sources()
    aars = unpack_aars(framework_attrs())
    run_aapt(aars)
    write_aar_r_classes(aars)
    viewbinding.generate(APP_SRC, os.path.join(ROOT, "src/main/res/layout"), GEN,
                         [os.path.join(ROOT, "src/test/java")])


if __name__ == "__main__":
    main()
