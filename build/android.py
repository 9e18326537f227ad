#!/usr/bin/env python3
"""Android build step that Maven runs in generate-sources (Maven puts no AAR on a class path).

Arguments: the runtime AARs, the test AARs (each a path list) and the android-all jar.
- unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
  target/test-classes);
- links src/main/AndroidManifest.xml and src/main/res with the AARs' resources through Debian's
  aapt into target/resources.ap_, the resource package that Robolectric loads;
- writes the app's R and each library's R (from its own R.txt, with the app's final ids) and
  compiles them into target/classes.
"""
import glob
import os
import re
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# Framework attributes that the libraries or the manifest use and the API 29 framework-res lacks.
NEWER_FRAMEWORK_ATTRS = {"lStar": "float", "enableOnBackInvokedCallback": "boolean"}
TARGET = "target"
APP_PACKAGE = "com.ralrarel.hydrogenxtvboxapp"


def paths(arg):
    return [p for p in arg.split(os.pathsep) if p.endswith(".aar")]


def unpack(aar, classes_dir):
    out = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    for jar in glob.glob(os.path.join(out, "classes.jar")) + glob.glob(os.path.join(out, "libs", "*.jar")):
        with zipfile.ZipFile(jar) as j:
            for entry in j.namelist():
                if entry.endswith(".class") and not entry.startswith("META-INF/") or entry.endswith(".kotlin_module"):
                    j.extract(entry, classes_dir)
    return out


def fix_values(res_dir):
    """aapt v1 reads neither <id name=".."/> nor a format on an android: attribute."""
    for path in glob.glob(os.path.join(res_dir, "values*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', fixed)
        fixed = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', fixed)
        if fixed != text:
            open(path, "w", encoding="utf-8").write(fixed)


def newer_framework_apk(android_all):
    """A package "android" resource apk with the missing framework attributes at their real ids."""
    dump = subprocess.run(["javap", "-constants", "-cp", android_all, "android.R$attr"],
                          capture_output=True, text=True, check=True).stdout
    extra = os.path.join(TARGET, "framework-extra")
    os.makedirs(os.path.join(extra, "res", "values"), exist_ok=True)
    with open(os.path.join(extra, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    lines = ["<resources>"]
    for name, kind in NEWER_FRAMEWORK_ATTRS.items():
        ident = int(re.search(r"\b%s = (\d+);" % name, dump).group(1))
        lines.append('<attr name="%s" format="%s"/><public type="attr" name="%s" id="0x%08x"/>' % (name, kind, name, ident))
    with open(os.path.join(extra, "res", "values", "attrs.xml"), "w") as f:
        f.write("\n".join(lines + ["</resources>\n"]))
    apk = os.path.join(TARGET, "framework-extra.apk")
    aapt(["package", "-f", "-x", "-M", os.path.join(extra, "AndroidManifest.xml"),
          "-S", os.path.join(extra, "res"), "-I", FRAMEWORK, "-F", apk])
    return apk


def aapt(arguments):
    """aapt warns at length about the extra framework package; its output matters only on failure."""
    run = subprocess.run(["aapt"] + arguments, capture_output=True, text=True)
    if run.returncode:
        sys.exit(run.stdout + run.stderr)


def read_symbols(path):
    symbols = []
    for line in open(path, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            symbols.append((parts[0], parts[1], parts[2], parts[3].strip()))
    return symbols


def write_r(package, symbols, values, out_dir):
    classes = {}
    for kind, res_type, name, _ in symbols:
        if (res_type, name) in values:
            classes.setdefault(res_type, []).append((kind, name, values[(res_type, name)]))
    java = ["package %s;" % package, "public final class R {"]
    for res_type, fields in classes.items():
        java.append("  public static final class %s {" % res_type)
        java += ["    public static final %s %s = %s;" % (kind, name, value) for kind, name, value in fields]
        java.append("  }")
    java.append("}")
    directory = os.path.join(out_dir, *package.split("."))
    os.makedirs(directory, exist_ok=True)
    with open(os.path.join(directory, "R.java"), "w") as f:
        f.write("\n".join(java) + "\n")


def main():
    runtime, test, android_all = paths(sys.argv[1]), paths(sys.argv[2]), sys.argv[3]
    libraries = [unpack(aar, os.path.join(TARGET, "classes")) for aar in runtime]
    for aar in test:
        if aar not in runtime:
            unpack(aar, os.path.join(TARGET, "test-classes"))
    command = ["package", "-f", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
               "-S", "src/main/res"]
    for library in libraries:
        res = os.path.join(library, "res")
        if os.path.isdir(res) and os.listdir(res):
            fix_values(res)
            command += ["-S", res]
    r_dir = os.path.join(TARGET, "r")
    os.makedirs(r_dir, exist_ok=True)
    command += ["-I", FRAMEWORK, "-I", newer_framework_apk(android_all),
                "-F", os.path.join(TARGET, "resources.ap_"), "-J", r_dir, "--output-text-symbols", r_dir]
    aapt(command)

    app_symbols = read_symbols(os.path.join(r_dir, "R.txt"))
    values = {(res_type, name): value for _, res_type, name, value in app_symbols}
    for library in libraries:
        r_txt = os.path.join(library, "R.txt")
        manifest = open(os.path.join(library, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if os.path.exists(r_txt) and os.path.getsize(r_txt) and package != APP_PACKAGE:
            write_r(package, read_symbols(r_txt), values, r_dir)
    sources = glob.glob(os.path.join(r_dir, "**", "R.java"), recursive=True)
    subprocess.run(["javac", "-nowarn", "-d", os.path.join(TARGET, "classes")] + sources, check=True)


if __name__ == "__main__":
    main()
