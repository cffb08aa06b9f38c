#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks the classes.jar of every AAR that maven-dependency-plugin copied to target/aar/{main,test}
   into target/classes or target/test-classes, so that javac and Robolectric see them.
2. Merges src/main/res with the res/ of the library AARs into target/res and pins every resource that
   it defines to the id that the checked-in R.java files give it (values/public.xml, values/ids.xml).
3. Packages each manifest with Debian's aapt into a resource APK that Robolectric reads, and generates
   the R classes that no file holds (com.milerio.android.auth, com.astuetz.pagerslidingtabstrip).
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
TARGET = 'target'
RES = os.path.join(TARGET, 'res')
# resource APKs: name -> manifest
APKS = {'getblue': 'src/main/AndroidManifest.xml', 'barcodekbd': 'src/barcodekbd/AndroidManifest.xml'}
# a program's own values over the shared res/ (the first -S wins): the Barcode Keyboard's name
RES_OVERLAYS = {'barcodekbd': 'src/barcodekbd/res'}
GENERATED_R = ('com.milerio.android.auth', 'com.astuetz.pagerslidingtabstrip')
VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'bool': 'bool', 'integer': 'integer',
              'string-array': 'array', 'integer-array': 'array', 'array': 'array', 'style': 'style', 'attr': 'attr',
              'drawable': 'drawable'}


def unpack_aars():
    for scope, dest in (('main', 'classes'), ('test', 'test-classes')):
        out = os.path.join(TARGET, dest)
        for aar in sorted(glob.glob(os.path.join(TARGET, 'aar', scope, '*.aar'))):
            with zipfile.ZipFile(aar) as z:
                names = z.namelist()
                if 'classes.jar' in names:
                    jar = os.path.join(TARGET, 'aar', os.path.basename(aar) + '.jar')
                    with open(jar, 'wb') as f:
                        f.write(z.read('classes.jar'))
                    with zipfile.ZipFile(jar) as cj:
                        cj.extractall(out, [n for n in cj.namelist() if n.endswith('.class')])
                if scope == 'main' and 'pagerslidingtabstrip' in aar:
                    lib = os.path.basename(aar).split('-')[0].split('.')[-1]
                    for n in names:
                        if n.startswith('res/') and not n.endswith('/'):
                            parts = n.split('/')
                            parts[-1] = lib + '_' + parts[-1] if parts[1].startswith('values') else parts[-1]
                            path = os.path.join(TARGET, *parts)
                            os.makedirs(os.path.dirname(path), exist_ok=True)
                            with open(path, 'wb') as f:
                                f.write(z.read(n))


def r_ids():
    ids = {}
    for f in glob.glob('src/main/java/**/R.java', recursive=True):
        kind = None
        for line in open(f, encoding='utf-8'):
            c = re.search(r'static final class (\w+)', line)
            if c:
                kind = c.group(1)
            v = re.search(r'int (\w+) = (0x[0-9a-fA-F]+|\d+);', line)
            if v and kind and kind != 'styleable':
                ids[(kind, v.group(1))] = int(v.group(2), 0)
    return ids


def defined_resources():
    found, plus_ids = set(), set()
    for path in glob.glob(os.path.join(RES, '*', '*')):
        folder, name = os.path.basename(os.path.dirname(path)), os.path.basename(path)
        kind = folder.split('-')[0]
        text = open(path, encoding='utf-8', errors='replace').read() if name.endswith('.xml') else ''
        if kind == 'values':
            for tag, nm in re.findall(r'<([\w-]+)\s[^>]*?name="([\w.]+)"', text):
                if tag in VALUE_TAGS:
                    found.add((VALUE_TAGS[tag], nm.replace('.', '_')))
            for nm in re.findall(r'<item\s[^>]*type="id"[^>]*name="(\w+)"|<item\s[^>]*name="(\w+)"[^>]*type="id"', text):
                found.add(('id', nm[0] or nm[1]))
        else:
            found.add((kind, name.split('.')[0]))
        plus_ids.update(re.findall(r'@\+id/(\w+)', text))
    return found, plus_ids


def write_pins(ids):
    found, plus_ids = defined_resources()
    values = os.path.join(RES, 'values')
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, 'ids_generated.xml'), 'w') as f:
        f.write('<resources>\n')
        for nm in sorted(plus_ids - {n for k, n in found if k == 'id'}):
            f.write('\t<item type="id" name="%s"/>\n' % nm)
            found.add(('id', nm))
        f.write('</resources>\n')
    with open(os.path.join(values, 'public.xml'), 'w') as f:
        f.write('<resources>\n')
        for kind, nm in sorted(found):
            if (kind, nm) in ids:
                f.write('\t<public type="%s" name="%s" id="0x%08x"/>\n' % (kind, nm, ids[(kind, nm)]))
        f.write('</resources>\n')


def aapt(*args, overlay=None):
    cmd = ['aapt', 'package', '-f', '-I', FRAMEWORK] + (['-S', overlay] if overlay else []) + ['-S', RES] + list(args)
    if os.path.isdir('src/main/assets'):
        cmd += ['-A', 'src/main/assets']
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit('aapt failed: %s\n%s%s' % (' '.join(cmd), r.stdout, r.stderr))


def main():
    shutil.rmtree(RES, ignore_errors=True)  # stale ids_generated.xml/public.xml would hide @+id names
    unpack_aars()
    if os.path.isdir('src/main/res'):
        shutil.copytree('src/main/res', RES, dirs_exist_ok=True)
    write_pins(r_ids())
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    os.makedirs(gen, exist_ok=True)
    aapt('-M', APKS['getblue'], '-m', '-J', gen, '--custom-package', GENERATED_R[0],
         '--extra-packages', ':'.join(GENERATED_R[1:]))
    for name, manifest in APKS.items():
        aapt('-M', manifest, '-F', os.path.join(TARGET, name + '.ap_'), overlay=RES_OVERLAYS.get(name))


if __name__ == '__main__':
    main()
