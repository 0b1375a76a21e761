// AndroidPrep: the Android steps of a Maven build without Gradle or the Android SDK.
//
// Run by exec-maven-plugin as a single-file Java program (JDK 11+ runs .java directly):
//   java build/AndroidPrep.java prepare key=value ...
//   java build/AndroidPrep.java public-xml path/to/R.java     (prints res/values/public.xml)
//
// prepare does, from the AAR lists that maven-dependency-plugin:build-classpath wrote:
//  1. unzips every AAR to <work>/aar/<name>/ (skipped when already done for that file);
//  2. copies the classes of each AAR's classes.jar and libs/*.jar into <classes> (compile/runtime
//     AARs) or <testClasses> (test-only AARs), so that kotlinc, javac and Surefire see them;
//     META-INF/*.kotlin_module names that clash get a prefix, META-INF/services files are joined;
//  3. copies each AAR's res/ to <work>/res/<name>/, rewriting the aapt2-only <id name=".."/> tag;
//  4. zips AndroidManifest.xml + resources.arsc of the framework (android-all) into an apk for -I;
//  5. writes the test manifest: the app's manifest plus the <activity> elements of test-only AARs
//     (androidx.compose.ui:ui-test-manifest's ComponentActivity among them);
//  6. runs aapt package: app res first, then every AAR's res as auto-added overlays, giving
//     <work>/resources.ap_ for Robolectric, <work>/R.txt (all symbols, final ids) and the app's
//     R.java in <work>/r (not compiled: the app's R is the hand-kept one in src/main/java);
//  7. writes an R.java for every library package into <gen> with the symbols of that AAR's R.txt
//     and the ids of the table (as the Android Gradle plugin does), and checks that every id in
//     the hand-kept R.java equals the id aapt gave (else the build fails).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * All methods are static and share opt, the options that main parses from the command line; p
 * turns an option key into a Path and fails if the key is absent.
 */
public class AndroidPrep {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    static Map<String, String> opt = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // The public-xml mode returns before any key=value option is read, so it needs none of
        // them.
        if (args.length >= 2 && args[0].equals("public-xml")) { publicXml(Paths.get(args[1])); return; }
        if (args.length < 1 || !args[0].equals("prepare")) {
            System.err.println("usage: AndroidPrep prepare key=value... | public-xml R.java");
            System.exit(2);
        }
        // Each argument is split at its first '=', so a value may itself hold '=' (e.g. "a=b=c"
        // gives key a, value "b=c"); an argument without '=' makes substring throw, and a repeated
        // key keeps its last value.
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            opt.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        long t0 = System.currentTimeMillis();
        Path work = p("work");
        Files.createDirectories(work);
        List<Path> mainAars = readList(p("aars.main"));
        List<Path> testAars = readList(p("aars.test"));

        // 1. unzip
        Map<Path, Path> dirs = new LinkedHashMap<>();
        // One entry per distinct AAR path, in list order, so an AAR named in both lists is
        // unzipped and mapped once.
        for (Path aar : concat(mainAars, testAars)) dirs.put(aar, unzipAar(aar, work.resolve("aar")));

        // 2. classes
        flatten(mainAars, dirs, p("classes"));
        // The same AAR in both lists lands in both class directories.
        flatten(testAars, dirs, p("testClasses"));

        // 3. resources and packages
        Path resRoot = work.resolve("res");
        // The unzipped AARs stay cached, but their copied res is rebuilt each run so an AAR
        // dropped from the lists leaves no resource directory behind.
        deleteTree(resRoot);
        List<Path> libRes = new ArrayList<>();
        Map<String, List<Path>> libPackages = new LinkedHashMap<>();
        for (Path aar : concat(mainAars, testAars)) {
            Path d = dirs.get(aar);
            Path res = d.resolve("res");
            // An AAR whose res holds no regular file gets no -S directory.
            if (Files.isDirectory(res) && hasFiles(res)) {
                Path dst = resRoot.resolve(d.getFileName());
                copyRes(res, dst);
                libRes.add(dst);
            }
            Path rtxt = d.resolve("R.txt");
            // AARs that share a manifest package share one list, and writeLibraryR merges their
            // R.txt files into a single R class; an empty R.txt gives no package.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0)
                libPackages.computeIfAbsent(manifestPackage(d.resolve("AndroidManifest.xml")), k -> new ArrayList<>()).add(rtxt);
        }

        // 4. framework apk for aapt -I
        Path fwApk = work.resolve("framework.apk");
        // The apk is built only when absent, so later runs reuse it; deleting it makes the next
        // run rebuild it from the framework option.
        if (!Files.exists(fwApk)) {
            Path fw = p("framework");
            try (ZipOutputStream zo = new ZipOutputStream(Files.newOutputStream(fwApk))) {
                for (String n : new String[] {"AndroidManifest.xml", "resources.arsc"}) {
                    zo.putNextEntry(new ZipEntry(n));
                    Files.copy(fw.resolve(n), zo);
                    zo.closeEntry();
                }
            }
        }

        // 5. manifest for aapt and Robolectric
        Path manifest = work.resolve("AndroidManifest.xml");
        String appPackage = mergeManifest(p("manifest"), testAars, dirs, manifest);
        // The app's own package gets no generated R, so the hand-kept R stays the only one; a
        // library that shares the app's package gets none either.
        libPackages.remove(appPackage);

        // 6. aapt
        Path rAll = work.resolve("r");
        deleteTree(rAll);
        Files.createDirectories(rAll);
        // With -m, aapt writes R.java under package directories in rAll; --output-text-symbols
        // writes R.txt into work, which readRTxt reads in step 7. Without an aapt option the name
        // is looked up on the PATH.
        List<String> cmd = new ArrayList<>(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "--no-crunch", "-M", manifest.toString(),
                "-I", fwApk.toString(), "-F", work.resolve("resources.ap_").toString(),
                "-J", rAll.toString(), "--output-text-symbols", work.toString()));
        if (opt.containsKey("minSdk")) { cmd.add("--min-sdk-version"); cmd.add(opt.get("minSdk")); }
        if (opt.containsKey("targetSdk")) { cmd.add("--target-sdk-version"); cmd.add(opt.get("targetSdk")); }
        Path appRes = p("res");
        // aapt gives the first matching -S directory precedence, so the app's resources go first
        // and win over any library's.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = opt.containsKey("assets") ? p("assets") : null;
        if (assets != null && Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // The joined command is kept beside aapt.log so the same aapt call can be rerun by hand.
        Files.writeString(work.resolve("aapt.cmd"), String.join(" ", cmd) + "\n");
        // run exits the JVM when aapt fails, so the steps below only see a completed R.txt and
        // resources.ap_.
        run(cmd, work.resolve("aapt.log"));

        // 7. library R classes to <gen>: each package gets the symbols of its own R.txt with the
        //    final ids of the table (as the Android Gradle plugin does); the app's R is the hand-kept one
        Path gen = p("gen");
        // gen is cleared each run, so every library R and BuildConfig in it is written anew.
        deleteTree(gen);
        Map<String, String[]> table = readRTxt(work.resolve("R.txt"));
        for (var e : libPackages.entrySet()) writeLibraryR(e.getKey(), e.getValue(), table, gen);
        // aapt's R.java sits in the directory made from the app package, e.g. com.a.b gives
        // r/com/a/b/R.java.
        Path appRDir = rAll.resolve(appPackage.replace('.', '/'));
        // checkR ends the build with exit code 1 when any hand-kept id differs from aapt's.
        if (opt.containsKey("rJava")) checkR(p("rJava"), appRDir.resolve("R.java"));
        if (opt.containsKey("versionName")) writeBuildConfig(appPackage, gen);

        // 8. the app's sources to compile: all of <sources> but the files that <notCompiled> lists
        if (opt.containsKey("appSources")) mirrorSources(p("sources"), p("notCompiled"), p("appSources"));
        System.out.printf("[AndroidPrep] %d AARs (%d test-only), %d res dirs, %d R packages, %d ms%n",
                mainAars.size() + testAars.size(), testAars.size(), libRes.size(), libPackages.size(),
                System.currentTimeMillis() - t0);
    }

    /**
     * Writes fixed debug values; APPLICATION_ID is the manifest's package, and the version values
     * come straight from the options.
     */
    static void writeBuildConfig(String pkg, Path gen) throws IOException {
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("BuildConfig.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, "// generated by build/AndroidPrep.java, as a Gradle build would\npackage " + pkg + ";\n\n"
                + "public final class BuildConfig {\n"
                + "  public static final boolean DEBUG = true;\n"
                + "  public static final String APPLICATION_ID = \"" + pkg + "\";\n"
                + "  public static final String BUILD_TYPE = \"debug\";\n"
                + "  public static final int VERSION_CODE = " + opt.get("versionCode") + ";\n"
                + "  public static final String VERSION_NAME = \"" + opt.get("versionName") + "\";\n}\n");
    }

    /**
     * Copies every regular file of src to dst except the paths named in listFile, relative to src.
     * A list line "com/x/Foo.kt # broken" becomes "com/x/Foo.kt"; blank and comment-only lines are
     * ignored. Each listed path is removed from skip when a file matches it, so what remains
     * afterwards names no file and only prints a warning.
     */
    static void mirrorSources(Path src, Path listFile, Path dst) throws IOException {
        Set<String> skip = new HashSet<>();
        if (Files.exists(listFile))
            for (String l : Files.readAllLines(listFile)) {
                l = l.replaceAll("#.*", "").trim();
                if (!l.isEmpty()) skip.add(l);
            }
        deleteTree(dst);
        int n = 0;
        try (Stream<Path> all = Files.walk(src)) {
            for (Path f : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator) {
                // Backslashes become slashes so list entries written with '/' also match on
                // Windows.
                String rel = src.relativize(f).toString().replace('\\', '/');
                if (skip.remove(rel)) continue;
                Path out = dst.resolve(rel);
                Files.createDirectories(out.getParent());
                Files.copy(f, out, StandardCopyOption.COPY_ATTRIBUTES);
                n++;
            }
        }
        if (!skip.isEmpty()) System.out.println("[AndroidPrep] warning: not-compiled list names files that don't exist: " + skip);
        System.out.printf("[AndroidPrep] %d source files to compile%n", n);
    }

    /**
     * An absent option stops the run with IllegalArgumentException naming the key.
     */
    static Path p(String key) {
        String v = opt.get(key);
        if (v == null) throw new IllegalArgumentException("missing option " + key);
        return Paths.get(v);
    }

    /**
     * Returns a new list with a's items then b's; neither input is changed.
     */
    static <T> List<T> concat(List<T> a, List<T> b) { List<T> r = new ArrayList<>(a); r.addAll(b); return r; }

    /**
     * A missing or blank file gives an empty list. Entries are split on the platform path
     * separator or newlines, so on Linux "a.aar:b.aar\n" gives two paths.
     */
    static List<Path> readList(Path f) throws IOException {
        if (!Files.exists(f)) return List.of();
        String s = Files.readString(f).trim();
        if (s.isEmpty()) return List.of();
        List<Path> r = new ArrayList<>();
        for (String x : s.split("[" + Pattern.quote(File.pathSeparator) + "\n]")) if (!x.isBlank()) r.add(Paths.get(x.trim()));
        return r;
    }

    /**
     * Drops the last four characters (the ".aar") and prefixes the name of the directory three
     * levels up, the last group segment in a Maven repository: .../org/example/foo/2/foo-2.aar
     * gives "example_foo-2". A path with fewer parents keeps the bare file name.
     */
    static String aarName(Path aar) {
        String n = aar.getFileName().toString();
        n = n.substring(0, n.length() - 4);
        // group from the local repository layout (…/group/path/artifact/version/file) keeps names unique
        Path ver = aar.getParent(), art = ver == null ? null : ver.getParent(), grp = art == null ? null : art.getParent();
        return grp == null ? n : grp.getFileName() + "_" + n;
    }

    /**
     * The stamp holds the AAR's absolute path, size and modification time; an equal stamp reuses
     * the earlier extraction. The stamp is deleted with the directory and written only after the
     * last entry, so an interrupted unzip is redone on the next run.
     */
    static Path unzipAar(Path aar, Path root) throws IOException {
        Path dir = root.resolve(aarName(aar));
        Path stamp = dir.resolve(".stamp");
        String sig = aar.toAbsolutePath() + " " + Files.size(aar) + " " + Files.getLastModifiedTime(aar).toMillis();
        if (Files.exists(stamp) && Files.readString(stamp).equals(sig)) return dir;
        deleteTree(dir);
        Files.createDirectories(dir);
        try (ZipInputStream zi = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
            for (ZipEntry e; (e = zi.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves dir, such as "../x", stops the run with
                // IOException.
                if (!out.startsWith(dir)) throw new IOException("bad entry " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(zi, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.writeString(stamp, sig);
        return dir;
    }

    static void flatten(List<Path> aars, Map<Path, Path> dirs, Path dest) throws IOException {
        String list = aars.stream().map(Path::toString).collect(Collectors.joining("\n"));
        Path marker = dest.resolve("META-INF/aar-classes.list");
        if (Files.exists(marker) && Files.readString(marker).equals(list)) return;
        Files.createDirectories(dest);
        Set<String> seen = new HashSet<>();
        int dup = 0;
        for (Path aar : aars) {
            Path d = dirs.get(aar);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(d.resolve("classes.jar"))) jars.add(d.resolve("classes.jar"));
            Path libs = d.resolve("libs");
            if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                s.filter(x -> x.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
            for (Path jar : jars) {
                try (ZipInputStream zi = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
                    for (ZipEntry e; (e = zi.getNextEntry()) != null; ) {
                        String n = e.getName();
                        // Jar manifests, module-info classes and signature files are skipped,
                        // since each describes only its own jar.
                        if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
                                || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
                        // seen spans every jar copied into this dest in this run, so first is
                        // false for any later entry of the same path.
                        boolean first = seen.add(n);
                        // A second kotlin_module of the same name is renamed instead of dropped:
                        // META-INF/foo.kotlin_module from the AAR named example_foo-2 becomes
                        // META-INF/example_foo-2__foo.kotlin_module; substring(9) drops
                        // "META-INF/".
                        if (!first && n.startsWith("META-INF/") && n.endsWith(".kotlin_module")) {
                            n = "META-INF/" + aarName(aar) + "__" + n.substring(9);
                        } else if (!first && n.startsWith("META-INF/services/")) {
                            Path out = dest.resolve(n);
                            Files.write(out, ("\n" + new String(zi.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8),
                                    StandardOpenOption.APPEND);
                            continue;
                        } else if (!first) { dup++; continue; }
                        Path out = dest.resolve(n).normalize();
                        // Same escape check as in unzipAar, here on the target directory.
                        if (!out.startsWith(dest)) throw new IOException("bad entry " + n);
                        Files.createDirectories(out.getParent());
                        Files.copy(zi, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        if (dup > 0) System.out.println("[AndroidPrep] " + dup + " duplicate class-path entries kept from the first AAR");
        // The marker is written after all copying, so a run that fails midway copies again next
        // time.
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, list);
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    /**
     * Matches only the self-closing form with a single name attribute: <id name="x"/> becomes
     * <item name="x" type="id"/>; an <id> with other attributes or a body is left as it is.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");

    /**
     * Copies one AAR's res tree to dst. XML files directly under a values directory, qualifiers
     * included (values-night, values-v21), get the id tag rewrite; every other file is copied byte
     * for byte.
     */
    static void copyRes(Path src, Path dst) throws IOException {
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path out = dst.resolve(src.relativize(f).toString());
                Files.createDirectories(out.getParent());
                String dirName = f.getParent().getFileName().toString();
                if (dirName.startsWith("values") && f.toString().endsWith(".xml")) {
                    String x = Files.readString(f);
                    // aapt (v1) knows <item type="id" name=".."/> but not aapt2's <id name=".."/>
                    x = ID_TAG.matcher(x).replaceAll("<item name=\"$1\" type=\"id\"/>");
                    Files.writeString(out, x);
                } else {
                    Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static Document parse(Path f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getAttributeNS with ANDROID_NS and for the tools check
        // in stripTools.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(f.toFile());
    }

    static String manifestPackage(Path manifest) throws Exception {
        // An absent package attribute gives the empty string.
        return parse(manifest).getDocumentElement().getAttribute("package");
    }

    /**
     * Writes to out the app manifest plus every activity declared by a test-only AAR, and returns
     * the app's package. Activities of main AARs are not added. An activity name already declared,
     * by the app or an earlier AAR, is skipped. An application element is created when the app
     * manifest has none.
     */
    static String mergeManifest(Path appManifest, List<Path> testAars, Map<Path, Path> dirs, Path out) throws Exception {
        Document doc = parse(appManifest);
        Element root = doc.getDocumentElement();
        String pkg = root.getAttribute("package");
        Element app = (Element) root.getElementsByTagName("application").item(0);
        if (app == null) { app = doc.createElement("application"); root.appendChild(app); }
        Set<String> have = new HashSet<>();
        NodeList acts = app.getElementsByTagName("activity");
        // Names are made full before comparing, so ".Main" and "com.a.Main" count as the same
        // activity under package com.a.
        for (int i = 0; i < acts.getLength(); i++) have.add(fullName(pkg, ((Element) acts.item(i)).getAttributeNS(ANDROID_NS, "name")));
        for (Path aar : testAars) {
            Path m = dirs.get(aar).resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            Document lib = parse(m);
            String libPkg = lib.getDocumentElement().getAttribute("package");
            NodeList la = lib.getElementsByTagName("activity");
            for (int i = 0; i < la.getLength(); i++) {
                Element a = (Element) la.item(i);
                String name = fullName(libPkg, a.getAttributeNS(ANDROID_NS, "name"));
                // add returns false for a name already present, so each activity appears once.
                if (!have.add(name)) continue;
                Element c = (Element) doc.importNode(a, true);
                // The name is rewritten in full form because a relative name would otherwise
                // resolve against the app's package instead of the library's.
                c.setAttributeNS(ANDROID_NS, "android:name", name);
                stripTools(c, pkg);
                app.appendChild(c);
            }
        }
        // An identity Transformer writes the DOM out unchanged.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.transform(new DOMSource(doc), new StreamResult(out.toFile()));
        return pkg;
    }

    /**
     * With package a.b: ".Main" gives a.b.Main, "Main" gives a.b.Main, and "x.y.Main" stays as it
     * is.
     */
    static String fullName(String pkg, String n) { return n.startsWith(".") ? pkg + n : (n.contains(".") ? n : pkg + "." + n); }

    /**
     * Removes tools-namespace attributes and replaces ${applicationId} with pkg, in e and all
     * descendant elements. Attributes are walked from the end because the live attribute map
     * shrinks and shifts as items are removed.
     */
    static void stripTools(Element e, String pkg) {
        NamedNodeMap at = e.getAttributes();
        for (int i = at.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) at.item(i);
            if (TOOLS_NS.equals(a.getNamespaceURI())) e.removeAttributeNode(a);
            else if (a.getValue().contains("${applicationId}")) a.setValue(a.getValue().replace("${applicationId}", pkg));
        }
        NodeList ch = e.getChildNodes();
        for (int i = 0; i < ch.getLength(); i++) if (ch.item(i) instanceof Element) stripTools((Element) ch.item(i), pkg);
    }

    /**
     * Runs cmd with stderr merged into stdout and both written to log. A start failure, such as a
     * missing binary, or a non-zero exit code ends the JVM with code 1 after printing the cause;
     * on success the first 20 non-blank log lines are echoed.
     */
    static void run(List<String> cmd, Path log) throws Exception {
        Process pr;
        try {
            pr = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        } catch (IOException e) {
            System.err.println("[AndroidPrep] cannot run " + cmd.get(0) + " (Debian: apt-get install -y aapt): " + e.getMessage());
            System.exit(1);
            // The return lets the compiler treat pr as assigned below, since it does not know that
            // System.exit never returns.
            return;
        }
        int rc = pr.waitFor();
        String out = Files.readString(log);
        if (rc != 0) {
            System.err.println(out);
            System.err.println("[AndroidPrep] failed (" + rc + "): " + String.join(" ", cmd));
            System.exit(1);
        }
        String warn = out.lines().filter(l -> !l.isBlank()).limit(20).collect(Collectors.joining("\n"));
        if (!warn.isEmpty()) System.out.println("[AndroidPrep] aapt said:\n" + warn);
    }

    /** "type name" -> {javaType, value} from an R.txt (aapt --output-text-symbols format). */
    static Map<String, String[]> readRTxt(Path f) throws IOException {
        // A line "int id foo 0x7f080001" gives key "id foo" and value {"int", "0x7f080001"}. The
        // split limit of 4 keeps an array value such as "{ 0x1, 0x2 }" whole. Lines with fewer
        // than four parts are skipped, and a repeated key keeps its last value.
        Map<String, String[]> m = new LinkedHashMap<>();
        for (String line : Files.readAllLines(f)) {
            String[] p = line.trim().split(" ", 4);
            if (p.length < 4) continue;
            m.put(p[1] + " " + p[2], new String[] {p[0], p[3]});
        }
        return m;
    }

    /**
     * Field names come from the library's own R.txt files, while their types and values come from
     * the final table, so ids match resources.ap_. The TreeMaps sort types and names for a stable
     * file and write a name found in several R.txt files once.
     */
    static void writeLibraryR(String pkg, List<Path> rTxts, Map<String, String[]> table, Path gen) throws IOException {
        Map<String, TreeMap<String, String>> byType = new TreeMap<>();
        for (Path rtxt : rTxts) for (String key : readRTxt(rtxt).keySet()) {
            String[] v = table.get(key);
            // a library's R.txt also names its own dependencies' symbols as they were when it was built;
            // one that the resolved dependency no longer has gets no field
            if (v == null) continue;
            // The key was built as "type name", and a resource name holds no space, so the split
            // yields exactly two parts.
            String[] tk = key.split(" ");
            byType.computeIfAbsent(tk[0], k -> new TreeMap<>())
                    .put(tk[1], "        public static final " + v[0] + " " + tk[1] + " = " + v[1] + ";\n");
        }
        StringBuilder sb = new StringBuilder("/* generated by build/AndroidPrep.java from the library's R.txt */\npackage ")
                .append(pkg).append(";\n\npublic final class R {\n    private R() {}\n");
        for (var t : byType.entrySet()) {
            sb.append("\n    public static final class ").append(t.getKey()).append(" {\n        private ").append(t.getKey()).append("() {}\n");
            t.getValue().values().forEach(sb::append);
            sb.append("    }\n");
        }
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.append("}\n").toString());
    }

    /**
     * Matches any class header on a line; readR uses it only for the nested type classes.
     */
    static final Pattern CLASS = Pattern.compile("class\\s+(\\w+)\\s*\\{");
    /**
     * Only int fields with hex values match, so styleable int[] arrays and decimal values are
     * never read.
     */
    static final Pattern FIELD = Pattern.compile("public\\s+static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)\\s*;");

    /** type -> name -> id, from an R.java (hand-written or aapt's); styleable arrays are left out. */
    static Map<String, Map<String, Integer>> readR(Path f) throws IOException {
        Map<String, Map<String, Integer>> r = new TreeMap<>();
        String cur = null;
        for (String line : Files.readAllLines(f)) {
            Matcher c = CLASS.matcher(line);
            // The outer "class R" header is skipped so cur names only the nested type class, e.g.
            // "string".
            if (c.find() && !line.contains("class R ")) { cur = c.group(1); continue; }
            Matcher m = FIELD.matcher(line);
            // Parsed as long and cast so an id with the top bit set wraps to a negative int
            // instead of overflowing Integer.parseInt (0x80000000 gives -2147483648). Fields
            // before any type class are ignored.
            if (m.find() && cur != null) r.computeIfAbsent(cur, k -> new TreeMap<>()).put(m.group(1), (int) Long.parseLong(m.group(2).substring(2), 16));
        }
        return r;
    }

    /**
     * Checks every id of the hand-kept R against aapt's R.java; symbols only aapt has are not
     * checked. Any missing or different id prints one line each and exits with code 1.
     */
    static void checkR(Path hand, Path generated) throws IOException {
        Map<String, Map<String, Integer>> h = readR(hand), g = readR(generated);
        List<String> bad = new ArrayList<>();
        int n = 0;
        for (var t : h.entrySet()) for (var e : t.getValue().entrySet()) {
            n++;
            Integer gv = g.getOrDefault(t.getKey(), Map.of()).get(e.getKey());
            if (gv == null) bad.add(String.format("R.%s.%s = 0x%08x: no such resource", t.getKey(), e.getKey(), e.getValue()));
            else if (!gv.equals(e.getValue())) bad.add(String.format("R.%s.%s = 0x%08x but aapt gave 0x%08x", t.getKey(), e.getKey(), e.getValue(), gv));
        }
        if (!bad.isEmpty()) {
            bad.forEach(System.err::println);
            System.err.println("[AndroidPrep] " + bad.size() + " of " + n + " ids in " + hand + " do not match the resources (see res/values/public.xml)");
            System.exit(1);
        }
        System.out.println("[AndroidPrep] " + n + " ids of " + hand.getFileName() + " match aapt's table");
    }

    /** Prints a res/values/public.xml that pins every id of a hand-kept R.java. */
    static void publicXml(Path rJava) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated from ")
                .append(rJava.getFileName()).append(": keeps the ids of the hand-kept R class -->\n<resources>\n");
        for (var t : readR(rJava).entrySet()) for (var e : t.getValue().entrySet()) {
            String name = t.getKey().equals("style") ? e.getKey().replace('_', '.') : e.getKey();
            sb.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", t.getKey(), name, e.getValue()));
        }
        System.out.print(sb.append("</resources>\n"));
    }

    /**
     * Reverse path order puts each child before its parent, so every directory is empty when
     * deleted; a missing path is a no-op.
     */
    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (Stream<Path> s = Files.walk(d)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
