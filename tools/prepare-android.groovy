// Runs in Maven's initialize phase (gmavenplus), after the dependencies are resolved:
// - installs Debian's aapt and framework-res.apk when missing;
// - unzips every AAR dependency, puts its classes.jar on the classpath in place of the .aar;
// - builds the app's resources with aapt (src/main/res first, then each AAR's res), compiles the
//   libraries' R classes, and checks that the committed app R.java keeps aapt's ids;
// - builds the native stand-in library (stubs/native) with gcc;
// - writes Robolectric's test_config.properties (manifest, resource apk, package).
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def frameworkRes = new File(project.properties['framework.res'])
def run = { List<String> cmd, File dir = base ->
    def p = new ProcessBuilder(cmd.collect { it.toString() }).directory(dir).redirectErrorStream(true).start()
    def out = p.inputStream.text
    if (p.waitFor() != 0) throw new RuntimeException("Failed: ${cmd.join(' ')}\n${out}")
    out
}

if (!frameworkRes.exists() || !new File('/usr/bin/aapt').exists()) {
    log.info('Installing aapt and android-framework-res')
    run(['sh', '-c', 'apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res'])
}

// AARs: unzip, fix res for aapt v1, put classes.jar on the classpath
def aarDir = new File(target, 'aars')
def resDirs = []
def packages = []
def jarHandler = new DefaultArtifactHandler('aar')
jarHandler.addedToClasspath = true
jarHandler.extension = 'jar'
jarHandler.language = 'java'
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarDir, "${a.groupId}-${a.artifactId}-${a.version}")
    def stamp = new File(dir, '.done')
    if (!stamp.exists()) {
        dir.deleteDir(); dir.mkdirs()
        new java.util.zip.ZipFile(a.file).withCloseable { z ->
            z.entries().each { e ->
                def out = new File(dir, e.name)
                if (e.directory) { out.mkdirs(); return }
                out.parentFile.mkdirs()
                out.withOutputStream { o -> o << z.getInputStream(e) }
            }
        }
        def res = new File(dir, 'res')
        if (res.exists()) {
            res.eachFileRecurse { f ->
                if (f.isFile() && f.name.endsWith('.xml')) {
                    def t = f.getText('UTF-8')
                    def n = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                            .replaceAll(/\s+android:lStar="[^"]*"/, '')
                            .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                    if (n != t) f.setText(n, 'UTF-8')
                }
            }
        }
        def jar = new File(dir, 'classes.jar')
        if (!jar.exists()) new java.util.zip.ZipOutputStream(new FileOutputStream(jar)).withCloseable {
            it.putNextEntry(new java.util.zip.ZipEntry('META-INF/MANIFEST.MF')); it.closeEntry()
        }
        stamp.text = 'ok'
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jarHandler
    def res = new File(dir, 'res')
    def rtxt = new File(dir, 'R.txt')
    if (res.exists() && res.list().length > 0) resDirs << res
    if (rtxt.exists() && rtxt.length() > 0) {
        def m = new File(dir, 'AndroidManifest.xml').getText('UTF-8') =~ /package="([^"]+)"/
        if (m.find()) packages << m.group(1)
    }
}

// aapt: resources apk and R classes
def rOut = new File(target, 'generated-sources/r')
rOut.deleteDir(); rOut.mkdirs()
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', manifest.path, '-I', frameworkRes.path, '-F', apk.path, '-J', rOut.path,
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
def assets = new File(base, 'src/main/assets')
if (assets.exists()) cmd += ['-A', assets.path]
def extra = packages.unique().findAll { it != 'com.app.aiimglarger' }
if (extra) cmd += ['--extra-packages', extra.join(':')]
run(cmd)

// The committed R.java is the app's R: it must keep aapt's ids
def appR = new File(rOut, 'com/app/aiimglarger/R.java')
def ids = { String text ->
    def map = [:]
    def cls = null
    text.eachLine { l ->
        def c = l =~ /static final class (\w+)/
        if (c.find()) cls = c.group(1)
        def v = l =~ /public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);/
        if (v.find() && cls) map["${cls}.${v.group(1)}"] = Long.decode(v.group(2))
    }
    map
}
def generated = ids(appR.getText('UTF-8'))
def committed = ids(new File(base, 'src/main/java/com/app/aiimglarger/R.java').getText('UTF-8'))
def drift = committed.findAll { k, v -> generated[k] != v }
if (drift) throw new RuntimeException("R.java ids differ from aapt's: ${drift.collect { k, v -> "$k committed ${Long.toHexString(v)} aapt ${generated[k] == null ? 'missing' : Long.toHexString(generated[k])}" }.join(', ')}")
appR.delete()
// The mediapipe R is committed too
new File(rOut, 'com/google/mediapipe/tasks/vision/R.java').delete()

// Sources: src/main/java less the parts listed in tools/build-excludes.txt (parts whose issue is
// not done yet stay out of the build), copied to target/src-main
def srcIn = new File(base, 'src/main/java')
def srcOut = new File(target, 'src-main')
srcOut.deleteDir()
def excludesFile = new File(base, 'tools/build-excludes.txt')
def excludes = excludesFile.exists() ? excludesFile.readLines()*.trim().findAll { it && !it.startsWith('#') } : []
def fs = java.nio.file.FileSystems.default
def matchers = excludes.collect { fs.getPathMatcher("glob:" + it) }
srcIn.eachFileRecurse { f ->
    if (!f.isFile()) return
    def rel = srcIn.toPath().relativize(f.toPath())
    if (matchers.any { it.matches(rel) }) return
    def out = new File(srcOut, rel.toString())
    out.parentFile.mkdirs()
    java.nio.file.Files.copy(f.toPath(), out.toPath())
}

// Native stand-in library
def natDir = new File(target, 'native')
natDir.mkdirs()
def javaHome = new File(System.getProperty('java.home'))
def jdk = new File(javaHome, 'include').exists() ? javaHome : javaHome.parentFile
def sources = new File(base, 'stubs/native').listFiles()?.findAll { it.name.endsWith('.c') }*.path ?: []
if (sources) {
    run(['gcc', '-shared', '-fPIC', '-O2', "-I${jdk}/include", "-I${jdk}/include/linux",
         '-o', new File(natDir, 'libncnn_processor.so').path] + sources)
}

// Robolectric: manifest, resources, package
def cfgDir = new File(target, 'test-classes/com/android/tools')
cfgDir.mkdirs()
new File(cfgDir, 'test_config.properties').text = """android_merged_manifest=${manifest.path}
android_resource_apk=${apk.path}
android_custom_package=com.app.aiimglarger
"""
