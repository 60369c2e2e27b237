"""View binding classes, as the Android Gradle plugin's view binding writes them, for the layouts whose binding the
code names and that the first commit does not hold (called by prepare.py after the sources are copied).

A layout `foo_bar.xml` gives `<package>.databinding.FooBarBinding` in the package the code names it under: a field
for each view with an `@+id`, typed by its tag (an `<include>` by the included layout's binding), `bind`, the two
`inflate` forms and `getRoot`.
"""
import os, re
import xml.etree.ElementTree as ET

ANDROID = "{http://schemas.android.com/apk/res/android}"
VIEW_PACKAGE = {"View": "android.view", "ViewStub": "android.view", "SurfaceView": "android.view",
                "TextureView": "android.view", "WebView": "android.webkit"}
USE = re.compile(r"\b([a-z]\w*(?:\.\w+)*)\.databinding\.(\w+)Binding\b")


def camel(name, upper):
    parts = [p for p in re.split(r"_", name) if p]
    s = "".join(p[0].upper() + p[1:] for p in parts)
    return s if upper else s[0].lower() + s[1:]


def view_class(el):
    tag = el.get("class") if el.tag == "view" else el.tag
    return tag if "." in tag else VIEW_PACKAGE.get(tag, "android.widget") + "." + tag


def id_name(el):
    value = el.get(ANDROID + "id") or ""
    m = re.match(r"@\+?id/(\w+)$", value)
    return m.group(1) if m else None


def walk(el, views):
    for child in el:
        name = id_name(child)
        if name and name not in [v[0] for v in views]:
            views.append((name, child))
        if child.tag not in ("include", "merge"):
            walk(child, views)


def generate(sources, res_layout, out, extra_sources=()):
    existing = {}
    used = {}
    for root in (sources,) + tuple(extra_sources):
        for dirpath, _, files in os.walk(root):
            for f in files:
                if not f.endswith((".java", ".kt")):
                    continue
                path = os.path.join(dirpath, f)
                if f.endswith("Binding.java") and os.path.basename(dirpath) == "databinding" and root == sources:
                    pkg = os.path.relpath(dirpath, sources).replace(os.sep, ".")
                    existing[f[:-len("Binding.java")]] = pkg + "." + f[:-len(".java")]
                with open(path, encoding="utf-8") as fh:
                    for pkg, name in USE.findall(fh.read()):
                        used.setdefault(name, pkg)
    layouts = {camel(f[:-4], True): f[:-4] for f in os.listdir(res_layout) if f.endswith(".xml")}
    todo = [(n, p) for n, p in used.items() if n not in existing and n in layouts]
    while todo:
        name, pkg = todo.pop()
        if name in existing:
            continue
        existing[name] = pkg + ".databinding." + name + "Binding"
        tree = ET.parse(os.path.join(res_layout, layouts[name] + ".xml")).getroot()
        views = [(id_name(tree), tree)] if id_name(tree) else []
        walk(tree, views)
        for _, el in views:
            if el.tag == "include":
                inc = camel(el.get("layout").split("/")[-1], True)
                if inc not in existing:
                    todo.append((inc, pkg))
        write(name, pkg, layouts[name], tree, views, existing, out)


def write(name, pkg, layout, root, views, existing, out):
    cls = name + "Binding"
    root_type = view_class(root)
    fields = []
    for vid, el in views:
        if el.tag == "include":
            inc = camel(el.get("layout").split("/")[-1], True)
            typ = existing.get(inc) or pkg + ".databinding." + inc + "Binding"
        else:
            typ = view_class(el)
        fields.append((camel(vid, False), vid, typ, el.tag == "include", el is root))
    lines = ["package %s.databinding;" % pkg, "",
             "import android.view.LayoutInflater;", "import android.view.View;", "import android.view.ViewGroup;",
             "import androidx.annotation.NonNull;", "import androidx.annotation.Nullable;",
             "import androidx.viewbinding.ViewBinding;", "import androidx.viewbinding.ViewBindings;",
             "import com.norvovia.R;", "", "public final class %s implements ViewBinding {" % cls,
             "  @NonNull", "  private final %s rootView;" % root_type]
    for f, _, typ, _, _ in fields:
        lines += ["", "  @NonNull", "  public final %s %s;" % (typ, f)]
    params = ", ".join(["@NonNull %s rootView" % root_type] + ["@NonNull %s %s" % (t, f) for f, _, t, _, _ in fields])
    lines += ["", "  private %s(%s) {" % (cls, params), "    this.rootView = rootView;"]
    lines += ["    this.%s = %s;" % (f, f) for f, _, _, _, _ in fields]
    lines += ["  }", "", "  @Override", "  @NonNull", "  public %s getRoot() {" % root_type, "    return rootView;",
              "  }", "", "  @NonNull",
              "  public static %s inflate(@NonNull LayoutInflater inflater) {" % cls,
              "    return inflate(inflater, null, false);", "  }", "", "  @NonNull",
              "  public static %s inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent," % cls,
              "      boolean attachToParent) {",
              "    View root = inflater.inflate(R.layout.%s, parent, false);" % layout,
              "    if (attachToParent) {", "      parent.addView(root);", "    }", "    return bind(root);", "  }",
              "", "  @NonNull", "  public static %s bind(@NonNull View rootView) {" % cls,
              "    int id;", "    missingId: {"]
    # A layout whose only id is its root's has no view to look up, so no missing-view path.
    looks_up = not all(is_root for _, _, _, _, is_root in fields)
    if not looks_up:
        lines[-2:] = []
    for f, vid, typ, include, is_root in fields:
        if is_root:
            lines.append("      %s %s = (%s) rootView;" % (typ, f, typ))
            continue
        found = f + "View" if include else f
        lines.append("      id = R.id.%s;" % vid)
        lines += ["      %s %s = ViewBindings.findChildViewById(rootView, id);" % ("View" if include else typ, found),
                  "      if (%s == null) {" % found, "        break missingId;", "      }"]
        if include:
            lines.append("      %s %s = %s.bind(%s);" % (typ, f, typ, found))
    lines.append("      return new %s(%s);" % (cls, ", ".join(["(%s) rootView" % root_type] + [f for f, _, _, _, _ in fields])))
    if looks_up:
        lines += ["    }", "    String missingId = rootView.getResources().getResourceName(id);",
              "    throw new NullPointerException(\"Missing required view with ID: \".concat(missingId));"]
    lines += ["  }", "}"]
    d = os.path.join(out, *pkg.split("."), "databinding")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, cls + ".java"), "w", encoding="utf-8") as fh:
        fh.write("\n".join(lines) + "\n")
