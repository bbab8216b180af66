"""Links the app's resources with the libraries' ones by Debian's aapt against Debian's framework-res.apk.

Writes R.java for the app and for each library package (target/generated-sources/r), the resource table that Robolectric
reads (target/resources.ap_) and the test_config.properties that points Robolectric at it. aapt1 cannot read some newer
forms in the libraries' res, so it links edited copies (target/aar-res): <id> tags as items, material's macros inlined,
v31+ folders dropped, @id forward references in layouts as @+id, percentage dimens as fraction items, no format on android:
attrs in styleables, and core's android:lStar (API 31) as a private attr whose R field keeps core's name.
"""
import os, re, shutil, subprocess, sys

app, target, aars = (os.path.abspath(a) for a in sys.argv[1:4])
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# These packages' R classes are in src/main/java with fixed values (pinned in res/values/public.xml): aapt writes no second copy.
OWN_R = {'androidx.cardview', 'androidx.lifecycle.ktx', 'androidx.lifecycle.viewmodel.savedstate', 'androidx.savedstate.ktx'}
LSTAR = 'lStarBeforeApi31'


def qualifier_too_new(folder):
    return any(re.fullmatch(r'v(\d+)', q) and int(q[1:]) >= 31 for q in folder.split('-')[1:])


def fix(text, macros, is_layout):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
    text = text.replace('<attr name="android:lStar"/>', f'<attr name="{LSTAR}" format="float"/>')
    if is_layout:
        text = re.sub(r'="@id/', '="@+id/', text)
    return text


def copy_res(src, dest, macros):
    for folder in sorted(os.listdir(src)):
        if qualifier_too_new(folder):
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            if name.endswith('.xml'):
                with open(path, encoding='utf-8') as f:
                    text = f.read()
                with open(os.path.join(dest, folder, name), 'w', encoding='utf-8') as f:
                    f.write(fix(text, macros, folder.startswith('layout')))
            else:
                shutil.copy(path, os.path.join(dest, folder, name))


libs = sorted(d for d in os.listdir(aars) if os.path.isdir(os.path.join(aars, d, 'res')))
macros = {}
for lib in libs:
    values = os.path.join(aars, lib, 'res', 'values', 'values.xml')
    if os.path.exists(values):
        with open(values, encoding='utf-8') as f:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
for _ in range(3):  # macros that name macros
    macros = {k: re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], v) for k, v in macros.items()}

res_dirs = [os.path.join(app, 'src/main/res')]
fixed = os.path.join(target, 'aar-res')
shutil.rmtree(fixed, ignore_errors=True)
for lib in libs:
    copy_res(os.path.join(aars, lib, 'res'), os.path.join(fixed, lib), macros)
    if os.path.isdir(os.path.join(fixed, lib)):
        res_dirs.append(os.path.join(fixed, lib))

gen = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-J', gen,
           '-M', os.path.join(app, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK,
           '-F', os.path.join(target, 'resources.ap_')]
for res in res_dirs:
    command += ['-S', res]
for assets in [os.path.join(app, 'src/main/assets')] + [os.path.join(aars, lib, 'assets') for lib in sorted(os.listdir(aars))]:
    if os.path.isdir(assets):
        command += ['-A', assets]
subprocess.run(command, check=True)

app_r = os.path.join(gen, 'com', 'ixrivik', 'android', 'R.java')
with open(app_r, encoding='utf-8') as f:
    text = f.read().replace(f'ColorStateListItem_{LSTAR}', 'ColorStateListItem_android_lStar')
with open(app_r, 'w', encoding='utf-8') as f:
    f.write(text)
known = set(re.findall(r'public static final class (\w+) \{', text)) and set(
    (kind, name) for kind, body in re.findall(r'public static final class (\w+) \{(.*?)\n    \}', text, re.S)
    for name in re.findall(r'public static (?:final )?int(?:\[\])? (\w+)\s*=', body))

# Each library package's R names the app's values for the symbols of its own R.txt, as Android's build does.
symbols = {}
for lib in os.listdir(aars):
    manifest, r_txt = os.path.join(aars, lib, 'AndroidManifest.xml'), os.path.join(aars, lib, 'R.txt')
    if not (os.path.exists(manifest) and os.path.exists(r_txt)):
        continue
    with open(manifest, encoding='utf-8') as f:
        package = re.search(r'package="([^"]+)"', f.read()).group(1)
    if package in OWN_R:
        continue
    with open(r_txt, encoding='utf-8') as f:
        for line in f:
            parts = line.split()
            if len(parts) >= 3:
                symbols.setdefault(package, set()).add((parts[0], parts[1], parts[2]))
for package, entries in symbols.items():
    kinds = {}
    for java_type, kind, name in entries:
        if (kind, name) in known:
            kinds.setdefault(kind, []).append(f'        public static {java_type} {name} = com.ixrivik.android.R.{kind}.{name};')
    body = ''.join(f'    public static final class {kind} {{\n' + '\n'.join(sorted(fields)) + '\n    }\n'
                   for kind, fields in sorted(kinds.items()))
    folder = os.path.join(gen, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as f:
        f.write(f'/* Written by app/aapt.py from the library\'s R.txt. */\npackage {package};\n\npublic final class R {{\n{body}}}\n')

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
    f.write(f'android_merged_manifest={os.path.join(app, "src/main/AndroidManifest.xml")}\n'
            f'android_resource_apk={os.path.join(target, "resources.ap_")}\n'
            f'android_custom_package=com.ixrivik.android\n')
