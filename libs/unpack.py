"""Unpacks each AAR that Maven copied to target/aar-files: its res/, assets/, manifest and R.txt to target/aar/<name>/ for aapt,
and its classes.jar and libs/*.jar merged into target/classes, which Maven packages as the one jar of the libraries' classes."""
import io, os, shutil, sys, zipfile

target = sys.argv[1]
files, out, classes = os.path.join(target, 'aar-files'), os.path.join(target, 'aar'), os.path.join(target, 'classes')
shutil.rmtree(out, ignore_errors=True)
for name in sorted(os.listdir(files)):
    if not name.endswith('.aar'):
        continue
    dest = os.path.join(out, name[:-4])
    with zipfile.ZipFile(os.path.join(files, name)) as aar:
        for entry in aar.namelist():
            if entry.startswith(('res/', 'assets/')) or entry in ('AndroidManifest.xml', 'R.txt'):
                aar.extract(entry, dest)
            elif entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                with zipfile.ZipFile(io.BytesIO(aar.read(entry))) as jar:
                    for member in jar.namelist():
                        if member.endswith('/') or member.startswith('META-INF/') and member.endswith(('.SF', '.RSA', '.DSA')) \
                                or member.endswith('module-info.class'):
                            continue
                        jar.extract(member, classes)
