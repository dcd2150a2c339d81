/*
 * Maven cannot resolve the androidx/Compose/Coil graph by itself (AAR packaging, Gradle-style
 * exact ranges), so this script, run in phase initialize, resolves the roots named in the pom
 * (android.libraries, android.test.libraries) the way Gradle does: the highest requested version
 * wins, exact ranges read as plain versions, each POM's dependencyManagement acts as a constraint.
 * It unpacks every AAR under target/aars, adds each classes.jar, libs/*.jar and plain jar to the
 * project as a system-scoped dependency, runs aapt for the resource apk and the libraries' R
 * classes, and writes Robolectric's test_config.properties.
 */
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.model.Dependency
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactRequest

def system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def base = project.basedir
def target = new File(project.build.directory)
def skip = project.properties['android.skipGroups'].split(',')*.trim()

def fetch = { String g, String a, String v, String ext ->
    try {
        def req = new ArtifactRequest(new DefaultArtifact(g, a, ext, v), repos, null)
        system.resolveArtifact(repoSession, req).artifact.file
    } catch (Exception e) { null }
}
def clean = { String v ->
    if (v == null) return null
    v = v.trim()
    if (v.startsWith('[') || v.startsWith('(')) v = v.substring(1, v.length() - 1).split(',')[0].trim()
    v ?: null
}
def newer = { String a, String b -> b == null || new ComparableVersion(a) > new ComparableVersion(b) }
def skipped = { String g, String a -> skip.any { it == g || it == "$g:$a" || g.startsWith(it + '.') } }

def wanted = [:], constraints = [:], done = [:], poms = [:]
def roots = (project.properties['android.libraries'] + ' ' + project.properties['android.test.libraries'])
        .split(/\s+/).findAll { it }
roots.each { def (g, a, v) = it.split(':'); wanted["$g:$a"] = v }

def effective = { String ga -> def c = constraints[ga]; def w = wanted[ga]; (c && newer(c, w)) ? c : w }
def changed = true
while (changed) {
    changed = false
    for (ga in new ArrayList(wanted.keySet())) {
        def v = effective(ga)
        if (done[ga] == v) continue
        done[ga] = v
        def (g, a) = ga.split(':')
        def pomFile = fetch(g, a, v, 'pom')
        if (pomFile == null) throw new IllegalStateException("no POM for $ga:$v")
        def pom = new groovy.xml.XmlSlurper().parse(pomFile)
        poms[ga] = pom
        pom.dependencies.dependency.each { d ->
            def scope = d.scope.text() ?: 'compile'
            if (!(scope in ['compile', 'runtime']) || d.optional.text() == 'true') return
            def g2 = d.groupId.text(), a2 = d.artifactId.text(), v2 = clean(d.version.text())
            if (skipped(g2, a2) || v2 == null || v2.contains('$')) return
            if (newer(v2, wanted["$g2:$a2"])) { wanted["$g2:$a2"] = v2; changed = true }
        }
        pom.dependencyManagement.dependencies.dependency.each { d ->
            def g2 = d.groupId.text(), a2 = d.artifactId.text(), v2 = clean(d.version.text())
            if (skipped(g2, a2) || v2 == null || v2.contains('$')) return
            if (newer(v2, constraints["$g2:$a2"])) { constraints["$g2:$a2"] = v2; changed = true }
        }
    }
}

def aarDir = new File(target, 'aars'); aarDir.mkdirs()
def jars = [], resDirs = [], packages = []
wanted.keySet().sort().each { ga ->
    def v = effective(ga)
    def (g, a) = ga.split(':')
    def packaging = poms[ga].packaging.text() ?: 'jar'
    if (packaging == 'pom') return
    def file = fetch(g, a, v, packaging == 'aar' ? 'aar' : 'jar')
    if (file == null) return
    if (packaging != 'aar') { jars << [ga, file]; return }
    def dir = new File(aarDir, "$a-$v")
    if (!dir.exists()) {
        ant.unzip(src: file, dest: dir)
        def values = new File(dir, 'res/values/values.xml')
        if (values.exists()) values.text = values.text
                .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .readLines().findAll { !it.contains('android:lStar') }.join('\n')
    }
    if (new File(dir, 'classes.jar').exists()) jars << [ga, new File(dir, 'classes.jar')]
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jars << ["$ga:${it.name}", it] }
    def res = new File(dir, 'res')
    if (res.list()?.length) resDirs << res
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.exists()) packages << new groovy.xml.XmlSlurper().parse(manifest).@package.text()
}
jars.each { ga, file ->
    def d = new Dependency()
    d.groupId = 'android.libraries'
    d.artifactId = ga.replaceAll(/[^A-Za-z0-9_.-]/, '_')
    d.version = '0'
    d.scope = 'system'
    d.systemPath = file.absolutePath
    project.dependencies.add(d)
}
project.setDependencyArtifacts(null)

// aapt: the resource apk for Robolectric and one R class a library package.
def gen = new File(target, 'generated-sources/r'); gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', gen.path, '-F', apk.path, '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.unique().findAll { it != 'com.jalsavio.app' }.join(':')]
def proc = cmd.execute()
def err = new StringBuilder(); proc.consumeProcessErrorStream(err); proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")
// The app's own R.java is the first commit's file; aapt's copy would clash with it.
new File(gen, 'com/jalsavio/app/R.java').delete()
project.addCompileSourceRoot(gen.path)

def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').absolutePath}
android_merged_resources=${new File(base, 'src/main/res').absolutePath}
android_merged_assets=${new File(base, 'src/main/assets').absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=com.jalsavio.app
"""
log.info("android libraries: ${jars.size()} jars, ${resDirs.size()} res folders")
