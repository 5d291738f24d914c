#!/usr/bin/env python3
"""The data-binding step of the Android build, for a build without the Android Gradle plugin.

Usage: databinding.py RES_IN RES_OUT GEN_DIR APP_PKG [APP_MAPPER]

Copies RES_IN to RES_OUT. A layout written in the data-binding form
    <layout><data class="app.binding.XBinding"><variable name="item" type="a.b.Bean"/></data> <View .../> </layout>
is written out as its plain root view, tagged "layout/<name>_0", and gets a binding class in GEN_DIR:
static inflate()/bind() that need no mapper entry, public final fields for the views with ids (an <include> with an id gives the included layout's
binding), a setter and getter per variable, and executeBindings for the expressions it supports:
android:text / android:hint / android:contentDescription = "@{a.b}", "@{a.b ?? ``}".
Also writes the BR classes and the generated mappers the databinding runtime looks up (the merged one
hands on to the app's mapper, APP_PKG.DataBinderMapperImpl, unless APP_MAPPER is "no").
"""
import os, re, shutil, sys
import xml.etree.ElementTree as ET

ANDROID = 'http://schemas.android.com/apk/res/android'
NS = {'android': ANDROID, 'app': 'http://schemas.android.com/apk/res-auto',
      'tools': 'http://schemas.android.com/tools'}
for k, v in NS.items():
    ET.register_namespace(k, v)
A = '{%s}' % ANDROID
TEXT_ATTRS = {'text': 'setText', 'hint': 'setHint', 'contentDescription': 'setContentDescription'}
PLAIN = {'View': 'android.view.View', 'ViewStub': 'android.view.ViewStub',
         'SurfaceView': 'android.view.SurfaceView', 'TextureView': 'android.view.TextureView',
         'WebView': 'android.webkit.WebView'}


def camel(s):
    parts = re.split(r'[_.]', s)
    return parts[0] + ''.join(p[:1].upper() + p[1:] for p in parts[1:])


def pascal(s):
    c = camel(s)
    return c[:1].upper() + c[1:]


def view_class(tag):
    if '.' in tag:
        return tag
    return PLAIN.get(tag, 'android.widget.' + tag)


def getter(prop):
    return ('is' if prop.startswith('is') and len(prop) > 2 and prop[2].isupper() else 'get') + \
        (prop[2:] if prop.startswith('is') and len(prop) > 2 and prop[2].isupper() else prop[:1].upper() + prop[1:])


class Layout:
    def __init__(self, name, path, app_pkg):
        self.name, self.path = name, path
        tree = ET.parse(path)
        layout = tree.getroot()
        data = layout.find('data')
        imports = {}
        self.variables = []
        cls = None
        if data is not None:
            cls = data.get('class')
            for imp in data.findall('import'):
                t = imp.get('type')
                imports[imp.get('alias') or t.split('.')[-1]] = t
            for var in data.findall('variable'):
                t = var.get('type')
                self.variables.append((var.get('name'), imports.get(t, t)))
        if not cls:
            cls = app_pkg + '.databinding.' + pascal(name) + 'Binding'
        elif cls.startswith('.'):
            cls = app_pkg + '.databinding' + cls
        elif '.' not in cls:
            cls = app_pkg + '.databinding.' + cls
        self.pkg, self.cls = cls.rsplit('.', 1)
        roots = [c for c in layout if c.tag != 'data']
        if len(roots) != 1:
            raise SystemExit('%s: a binding layout needs exactly one root view' % path)
        self.root = roots[0]
        self.views = []      # (field, class, id or None, tag or None, include layout or None)
        self.exprs = []      # (field, setter, expression)
        self._n = 0
        self._walk(self.root, True)
        self.root.set(A + 'tag', 'layout/%s_0' % name)
        for k, v in layout.attrib.items():
            self.root.set(k, v) if k not in self.root.attrib else None
        self.tree = ET.ElementTree(self.root)

    def _walk(self, el, is_root):
        vid = el.get(A + 'id')
        exprs = [(k, v) for k, v in el.attrib.items() if v.startswith('@{')]
        for k, _ in exprs:
            del el.attrib[k]
        ident = vid.split('/', 1)[1] if vid else None
        if el.tag == 'include':
            inc = el.get('layout').split('/', 1)[1]
            if ident:
                self.views.append((camel(ident), None, ident, None, inc))
            return
        tag = None
        if exprs and not ident:
            if is_root:
                raise SystemExit('%s: give the root view an id to bind it' % self.path)
            self._n += 1
            tag = 'binding_%d' % self._n
            el.set(A + 'tag', tag)
        field = camel(ident) if ident else 'mboundView%d' % self._n
        if ident or tag:
            self.views.append((field, view_class(el.tag), ident, tag, None))
        for k, v in exprs:
            attr = k.split('}')[-1]
            if attr not in TEXT_ATTRS:
                raise SystemExit('%s: expression on %s is not supported' % (self.path, attr))
            self.exprs.append((field, TEXT_ATTRS[attr], v[2:-1].strip()))
        for c in el:
            self._walk(c, False)

    def java_value(self, expr):
        m = re.match(r'^(.*?)\s*\?\?\s*(`[^`]*`|"[^"]*")$', expr)
        default = 'null'
        if m:
            expr, default = m.group(1).strip(), '"%s"' % m.group(2)[1:-1]
        parts = expr.split('.')
        if parts[0] not in [n for n, _ in self.variables] or len(parts) > 2:
            raise SystemExit('%s: @{%s} is not a variable or one of its properties' % (self.path, expr))
        value = 'm' + pascal(parts[0]) + ('' if len(parts) == 1 else ' == null ? null : m%s.%s()' % (pascal(parts[0]), getter(parts[1])))
        return 'Object value = %s;' % value, 'value == null ? %s : String.valueOf(value)' % default


def write_class(l, layouts, gen, app_pkg):
    fields, inits = [], []
    for field, vcls, ident, tag, inc in l.views:
        if inc:
            il = layouts.get(inc)
            if il:
                t = '%s.%s' % (il.pkg, il.cls)
                inits.append('this.%s = %s.bind(root.findViewById(%s.R.id.%s));' % (field, t, app_pkg, ident))
            else:
                t = 'android.view.View'
                inits.append('this.%s = root.findViewById(%s.R.id.%s);' % (field, app_pkg, ident))
        else:
            t = vcls
            if l.root.get(A + 'id') == '@+id/' + (ident or '') or (ident and l.root.get(A + 'id') == '@id/' + ident):
                inits.append('this.%s = (%s) root;' % (field, t))
            elif ident:
                inits.append('this.%s = root.findViewById(%s.R.id.%s);' % (field, app_pkg, ident))
            else:
                inits.append('this.%s = root.findViewWithTag("%s");' % (field, tag))
        fields.append('  public final %s %s;' % (t, field))
    var_fields, accessors, setvar = [], [], []
    for name, t in l.variables:
        P = pascal(name)
        var_fields.append('  protected %s m%s;' % (t, P))
        accessors.append('''  public void set%(P)s(%(t)s %(n)s) {
    this.m%(P)s = %(n)s;
    synchronized (this) { mDirtyFlags = 1L; }
    notifyPropertyChanged(%(app)s.BR.%(n)s);
    super.requestRebind();
  }

  public %(t)s get%(P)s() {
    return m%(P)s;
  }
''' % {'P': P, 't': t, 'n': name, 'app': app_pkg})
        setvar.append('    if (%s.BR.%s == variableId) { set%s((%s) variable); return true; }' % (app_pkg, name, P, t))
    body = []
    for field, setter, expr in l.exprs:
        code, value = l.java_value(expr)
        body.append('    {\n      %s\n      %s.%s(%s);\n    }' % (code, field, setter, value))
    src = '''// Generated by tools/databinding.py from res/%(layoutdir)s/%(name)s.xml. Do not edit.
package %(pkg)s;

public class %(cls)s extends androidx.databinding.ViewDataBinding {
%(fields)s
%(var_fields)s
  private long mDirtyFlags = -1L;

  public %(cls)s(androidx.databinding.DataBindingComponent component, android.view.View root) {
    super(component, root, 0);
    %(inits)s
    setRootTag(root);
    invalidateAll();
  }

  public static %(cls)s inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {
    android.view.View root = inflater.inflate(%(app)s.R.layout.%(name)s, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  public static %(cls)s inflate(android.view.LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static %(cls)s bind(android.view.View view) {
    return new %(cls)s(androidx.databinding.DataBindingUtil.getDefaultComponent(), view);
  }

%(accessors)s
  @Override
  public boolean setVariable(int variableId, Object variable) {
%(setvar)s
    return false;
  }

  @Override
  public void invalidateAll() {
    synchronized (this) { mDirtyFlags = 1L; }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) { return mDirtyFlags != 0; }
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized (this) { mDirtyFlags = 0; }
%(body)s
  }
}
''' % {'pkg': l.pkg, 'cls': l.cls, 'fields': '\n'.join(fields), 'var_fields': '\n'.join(var_fields),
       'inits': '\n    '.join(inits), 'app': app_pkg, 'name': l.name, 'accessors': '\n'.join(accessors),
       'setvar': '\n'.join(setvar), 'body': '\n'.join(body),
       'layoutdir': os.path.basename(os.path.dirname(l.path))}
    d = os.path.join(gen, *l.pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, l.cls + '.java'), 'w') as f:
        f.write(src)


def write(gen, pkg, name, body):
    d = os.path.join(gen, *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, name + '.java'), 'w') as f:
        f.write('// Generated by tools/databinding.py. Do not edit.\npackage %s;\n\n%s' % (pkg, body))


def main(res_in, res_out, gen, app_pkg, app_mapper='yes'):
    shutil.rmtree(res_out, ignore_errors=True)
    shutil.copytree(res_in, res_out)
    layouts = {}
    for d in sorted(os.listdir(res_out)):
        if not d.startswith('layout'):
            continue
        for f in sorted(os.listdir(os.path.join(res_out, d))):
            p = os.path.join(res_out, d, f)
            if f.endswith('.xml') and re.search(r'<layout[\s>]', open(p, encoding='utf-8').read()):
                l = Layout(f[:-4], p, app_pkg)
                l.tree.write(p, encoding='utf-8', xml_declaration=True)
                layouts.setdefault(l.name, l)
    for l in layouts.values():
        write_class(l, layouts, gen, app_pkg)
    names = sorted({n for l in layouts.values() for n, _ in l.variables})
    br = 'public class BR {\n  public static final int _all = 0;\n' + ''.join(
        '  public static final int %s = %d;\n' % (n, i + 1) for i, n in enumerate(names)) + '}\n'
    write(gen, app_pkg, 'BR', br)
    write(gen, 'androidx.databinding.library.baseAdapters', 'BR', br)
    empty = '''public class DataBinderMapperImpl extends androidx.databinding.DataBinderMapper {
  @Override
  public androidx.databinding.ViewDataBinding getDataBinder(androidx.databinding.DataBindingComponent c, android.view.View v, int id) { return null; }
  @Override
  public androidx.databinding.ViewDataBinding getDataBinder(androidx.databinding.DataBindingComponent c, android.view.View[] v, int id) { return null; }
  @Override
  public int getLayoutId(String tag) { return 0; }
  @Override
  public String convertBrIdToString(int id) { return null; }
}
'''
    write(gen, 'androidx.databinding.library.baseAdapters', 'DataBinderMapperImpl', empty)
    write(gen, 'com.chad.library', 'DataBinderMapperImpl', empty)
    write(gen, 'androidx.databinding', 'DataBinderMapperImpl',
          'public class DataBinderMapperImpl extends MergedDataBinderMapper {\n'
          '  DataBinderMapperImpl() {\n%s  }\n}\n' % (
              '    addMapper(new %s.DataBinderMapperImpl());\n' % app_pkg if app_mapper == 'yes' else ''))
    write(gen, 'androidx.databinding', 'DataBindingComponent', 'public interface DataBindingComponent {\n}\n')


if __name__ == '__main__':
    main(*sys.argv[1:6])
