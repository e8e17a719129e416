/*
 * Prepares the Android inputs of the Maven build under target/, resolving every input path against
 * the working directory. main runs the steps in a fixed order: it clears kapt and class output,
 * links the sources, reads the framework's attribute names, and unpacks the AARs. It then rewrites
 * each library's res through fixRes and fixXml, runs aapt once over the app's and the libraries'
 * resources, and turns the R.txt that aapt writes into R classes through symbols and writeR.
 * Unpacked AARs, rewritten res folders and the framework attribute list survive between runs
 * behind marker or cache files. The class folders are emptied and refilled on every run.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build (run from the project root with `java build/Android.java VERSION`):
 * the source tree without the pom's excludes, the AARs unpacked into the class folders, their resources
 * made readable for Debian's aapt (v1, API 29) and linked with the app's, R for the app and each library,
 * BuildConfig, Robolectric's test_config.properties with a merged manifest, and the librife stand-in.
 */
public class Android {
    /**
     * Absolute, so the paths handed to aapt and written into test_config.properties stay valid
     * from any working directory.
     */
    static final Path TARGET = Paths.get("target").toAbsolutePath();
    static final Path FRAMEWORK = Paths.get("/usr/share/android-framework-res/framework-res.apk");
    /**
     * Used for the app's R, BuildConfig's APPLICATION_ID, ${applicationId} in library manifests
     * and android_custom_package; the BuildConfig path and package line written below are spelled
     * out separately and must change with it.
     */
    static final String PACKAGE = "com.norbero.camjam";
    /** Dependents before their dependencies: in aapt v1 the first -S wins. */
    static final List<String> FIRST = List.of("material", "preference", "media3-ui", "camera-view", "appcompat",
            "appcompat-resources", "constraintlayout", "recyclerview", "fragment", "activity", "core");

    public static void main(String[] args) throws Exception {
        // The version is required; with no argument this throws ArrayIndexOutOfBoundsException
        // before anything is deleted.
        String version = args[0];
        // kapt regenerates everything; its earlier output, or classes compiled from it, would clash with the new.
        for (String stale : List.of("generated-sources/kapt", "kaptStubs", "kapt-classes", "classes", "test-classes")) delete(TARGET.resolve(stale));
        sources();
        // Read before any fixRes call, because fixXml decides from this set which android:
        // attributes to keep.
        Set<String> frameworkAttrs = frameworkAttrs();
        List<Path> libs = new ArrayList<>();
        // Only AARs in aar/test are unpacked; being listed in aar/main as well decides that one
        // goes to target/classes and joins the resource link and manifest merge.
        Set<String> main = names(TARGET.resolve("aar/main"));
        for (String aar : names(TARGET.resolve("aar/test"))) {
            boolean test = !main.contains(aar);
            Path dir = unpack(TARGET.resolve("aar/test").resolve(aar), test);
            if (!test) libs.add(dir);
        }
        // Orders libraries by their place in FIRST, then by path; e.g. a folder core-ktx-1.2.3
        // strips to core-ktx, which is not in FIRST, so it gets rank 11 and sorts after all listed
        // ones.
        libs.sort(Comparator.comparingInt(Android::rank).thenComparing(Path::toString));
        // -m creates package folders under -J for R.java, and --output-text-symbols writes R.txt
        // into target, which is read below; src/main/res is the first -S, so the app's resources
        // beat every library's.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK.toString(),
                "-F", TARGET.resolve("resources.ap_").toString(),
                "-J", TARGET.resolve("aapt").toString(),
                "--output-text-symbols", TARGET.toString(), "-S", "src/main/res"));
        for (Path lib : libs) {
            Path res = fixRes(lib, frameworkAttrs);
            // fixRes returns null for a library without a res folder, which then adds no -S.
            if (res != null) { cmd.add("-S"); cmd.add(res.toString()); }
        }
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        Files.createDirectories(TARGET.resolve("aapt"));
        run(cmd);
        // This R.txt holds the final ids for the app and every linked library.
        Map<String, String> symbols = symbols(TARGET.resolve("R.txt"));
        Path gen = TARGET.resolve("src");
        // The app's R gets every symbol aapt produced.
        writeR(gen, PACKAGE, symbols, symbols.keySet());
        for (Path lib : libs) {
            Path rtxt = lib.resolve("R.txt");
            // A library's R lists only the names in its own R.txt but takes their values from the
            // combined table; the empty R.txt that unpack creates for AARs without one is skipped
            // here.
            if (Files.size(rtxt) > 0) writeR(gen, libraryPackage(lib), symbols, symbols(rtxt).keySet());
        }
        // DEBUG is always true, and VERSION_NAME is the command-line argument.
        write(gen.resolve("com/norbero/camjam/BuildConfig.java"), "package com.norbero.camjam;\n\n"
                + "public final class BuildConfig {\n"
                + "    public static final boolean DEBUG = true;\n"
                + "    public static final String APPLICATION_ID = \"" + PACKAGE + "\";\n"
                + "    public static final String VERSION_NAME = \"" + version + "\";\n}\n");
        Path manifest = mergeManifest(libs);
        // Both paths are absolute because TARGET is, so the test runner finds them from any
        // folder.
        write(TARGET.resolve("test-classes/com/android/tools/test_config.properties"),
                "android_resource_apk=" + TARGET.resolve("resources.ap_") + "\n"
                        + "android_merged_manifest=" + manifest + "\n"
                        + "android_custom_package=" + PACKAGE + "\n");
        Path rife = Paths.get("stubs/rife/rife.c");
        // The native library is built only when the C file exists; the two -I flags point at the
        // running JDK's include folders for the JNI headers, and a gcc failure stops the build
        // through run.
        if (Files.exists(rife)) {
            String jdk = Paths.get(System.getProperty("java.home")).toString();
            Files.createDirectories(TARGET.resolve("native"));
            run(List.of("gcc", "-O2", "-shared", "-fPIC", "-I" + jdk + "/include", "-I" + jdk + "/include/linux",
                    "-o", TARGET.resolve("native/librife.so").toString(), rife.toString()));
        }
    }

    /** target/src and target/test-src: links to the sources, the stand-ins' and the tests' (with the camera's stand-in), less the pom's excludes. */
    static void sources() throws IOException {
        // Every <exclude> text anywhere in pom.xml counts, and is compared literally, with no
        // wildcards, to a path relative to a source root such as pkg/Foo.kt.
        Set<String> excludes = new HashSet<>();
        Matcher m = Pattern.compile("<exclude>([^<]+)</exclude>").matcher(Files.readString(Paths.get("pom.xml")));
        while (m.find()) excludes.add(m.group(1).trim());
        // Main sources and the two stub trees share one output tree, so their relative paths must
        // not collide.
        link(List.of(Paths.get("src/main/java"), Paths.get("stubs/krate"), Paths.get("stubs/ffmpegkit")), TARGET.resolve("src"), excludes);
        link(List.of(Paths.get("src/test/java"), Paths.get("stubs/camera")), TARGET.resolve("test-src"), excludes);
    }

    /**
     * Rebuilds out from scratch with one absolute symlink per .kt or .java file; the same relative
     * path under two roots makes createSymbolicLink throw FileAlreadyExistsException.
     */
    static void link(List<Path> roots, Path out, Set<String> excludes) throws IOException {
        delete(out);
        Files.createDirectories(out);
        for (Path root : roots) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    String rel = root.relativize(f).toString();
                    if (!(rel.endsWith(".kt") || rel.endsWith(".java")) || excludes.contains(rel)) continue;
                    Path link = out.resolve(rel);
                    Files.createDirectories(link.getParent());
                    Files.createSymbolicLink(link, f.toAbsolutePath());
                }
            }
        }
    }

    /**
     * Sorted .aar file names in dir, or an empty set when dir is missing.
     */
    static Set<String> names(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new TreeSet<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar"))
                    .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /**
     * Drops a trailing -version whose first character is a digit, e.g. appcompat-resources-1.6.1
     * becomes appcompat-resources at index 5; names not in FIRST share rank FIRST.size().
     */
    static int rank(Path lib) {
        String name = lib.getFileName().toString().replaceAll("-[0-9][^-]*$", "");
        int i = FIRST.indexOf(name);
        return i < 0 ? FIRST.size() : i;
    }

    /** Unzips an AAR once, and its classes into target/classes (target/test-classes for test-only ones). */
    static Path unpack(Path aar, boolean test) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = TARGET.resolve("aars").resolve(name);
        // The marker is written only after unzipping, so an interrupted run unpacks that AAR
        // again.
        if (!Files.exists(dir.resolve(".done"))) {
            delete(dir);
            unzip(aar, dir, e -> true);
            // An empty R.txt lets main call Files.size on every library without a missing-file
            // error.
            if (!Files.exists(dir.resolve("R.txt"))) write(dir.resolve("R.txt"), "");
            write(dir.resolve(".done"), "");
        }
        // Jars are extracted on every run because main deleted both class folders first.
        Path classes = TARGET.resolve(test ? "test-classes" : "classes");
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
        }
        for (Path jar : jars) {
            // Signature files, the jar manifest and multi-release version folders are left out; a
            // later jar overwrites entries of an earlier one with the same name.
            unzip(jar, classes, e -> !e.matches("META-INF/.*\\.(SF|RSA|DSA|MF)") && !e.startsWith("META-INF/versions/"));
        }
        return dir;
    }

    interface Filter { boolean keep(String entry); }

    /**
     * Writes each kept file entry under to, replacing existing files.
     */
    static void unzip(Path zip, Path to, Filter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !filter.keep(e.getName())) continue;
                Path f = to.resolve(e.getName()).normalize();
                // Entries whose normalized path lands outside to are skipped.
                if (!f.startsWith(to)) continue;
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The attribute names that API 29's framework knows. */
    static Set<String> frameworkAttrs() throws IOException, InterruptedException {
        Path cache = TARGET.resolve("framework-attrs.txt");
        if (!Files.exists(cache)) {
            // The dump is read to the end before waitFor, so a full output pipe cannot stall aapt;
            // stderr is merged into the same stream.
            Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK.toString()).redirectErrorStream(true).start();
            Set<String> attrs = new TreeSet<>();
            Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\w+)").matcher(new String(p.getInputStream().readAllBytes()));
            while (m.find()) attrs.add(m.group(1));
            p.waitFor();
            Files.createDirectories(TARGET);
            Files.write(cache, attrs);
        }
        // Each call after the first reads only the cache file, one name per line.
        return new HashSet<>(Files.readAllLines(cache));
    }

    /**
     * Matches a trailing -vN qualifier, e.g. values-night-v31 gives 31.
     */
    static final Pattern VERSION = Pattern.compile("-v(\\d+)$");
    /**
     * Non-greedy with DOTALL, so each declare-styleable block is matched separately even across
     * lines.
     */
    static final Pattern DECLARE = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    /**
     * Group 1 is the name; a self-closing attr leaves group 3 null, one with a body such as enum
     * children captures it.
     */
    static final Pattern ATTR = Pattern.compile("<attr\\s[^>]*?name=\"([^\"]+)\"[^>]*?(/>|>(.*?)</attr>)", Pattern.DOTALL);
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
    /**
     * Only tags directly followed by name= match, so <item type="id" name=...> is not seen here.
     */
    static final Pattern NAMED = Pattern.compile("<(\\w+)\\s+name=\"([^\"]+)\"");

    /** A copy of a library's res that aapt v1 reads; the edits are mechanical (BUILD-NOTES.md). */
    static Path fixRes(Path lib, Set<String> known) throws IOException {
        Path res = lib.resolve("res");
        if (!Files.isDirectory(res)) return null;
        Path out = lib.resolve("res-aapt");
        // A finished copy is reused; the marker is written last, so a half-written copy is
        // rebuilt.
        if (Files.exists(lib.resolve("res-aapt.done"))) return out;
        delete(out);
        Map<String, String> macros = new HashMap<>();
        Map<String, String> dropped = new TreeMap<>();   // type/name only defined in folders above v29
        Set<String> kept = new HashSet<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        // All macros are gathered before any file is rewritten, so a reference resolves whichever
        // file defines it; a later definition of the same name wins.
        for (Path f : files) {
            if (f.toString().endsWith(".xml")) {
                Matcher m = MACRO.matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
        for (Path f : files) {
            String folder = f.getParent().getFileName().toString();
            String type = folder.replaceAll("-.*", "");
            Matcher v = VERSION.matcher(folder);
            // e.g. drawable-v21 is kept and values-v31 is dropped; folders without a -vN suffix
            // are always kept.
            boolean tooNew = v.find() && Integer.parseInt(v.group(1)) > 29;
            String fileName = f.getFileName().toString().replaceAll("\\..*$", "");
            if (type.equals("values")) {
                Matcher n = NAMED.matcher(Files.readString(f));
                while (n.find()) {
                    // Style items and structural tags define no resource of their own, so they are
                    // skipped.
                    String t = n.group(1).equals("item") ? null : n.group(1);
                    if (t == null || t.equals("declare-styleable") || t.equals("macro") || t.equals("eat-comment")) continue;
                    // Both array kinds share the type array, e.g. string-array/x becomes array/x.
                    String key = t.replace("string-array", "array").replace("integer-array", "array") + "/" + n.group(2);
                    // A name defined in both a dropped and a kept folder stays, because
                    // placeholders skip every key in kept.
                    if (tooNew) dropped.put(key, t); else kept.add(key);
                }
            } else if (tooNew) {
                dropped.put(type + "/" + fileName, type);
            } else {
                kept.add(type + "/" + fileName);
            }
            if (tooNew) continue;
            Path to = out.resolve(res.relativize(f).toString());
            Files.createDirectories(to.getParent());
            // Files other than XML are copied byte for byte.
            if (!f.toString().endsWith(".xml")) { Files.copy(f, to); continue; }
            Files.writeString(to, fixXml(Files.readString(f), macros, known));
        }
        // A name defined only in dropped folders still gets a value so kept files that refer to it
        // link; e.g. color/x only in values-v31 becomes <item type="color"
        // name="x">#FF808080</item>, while types such as layout or array get nothing.
        StringBuilder placeholders = new StringBuilder("<resources>\n");
        for (Map.Entry<String, String> e : dropped.entrySet()) {
            if (kept.contains(e.getKey())) continue;
            String[] tn = e.getKey().split("/");
            String value = switch (tn[0]) {
                case "color", "drawable" -> "#FF808080";
                case "dimen" -> "0dp";
                case "bool" -> "false";
                case "integer" -> "0";
                case "style" -> null;
                default -> "";
            };
            if (tn[0].equals("style")) placeholders.append("<style name=\"").append(tn[1]).append("\"/>\n");
            else if (tn[0].equals("attr")) placeholders.append("<attr name=\"").append(tn[1]).append("\" format=\"reference\"/>\n");
            else if (List.of("color", "drawable", "dimen", "bool", "integer", "string").contains(tn[0]))
                placeholders.append("<item type=\"").append(tn[0]).append("\" name=\"").append(tn[1]).append("\">").append(value).append("</item>\n");
        }
        // Written even when nothing was dropped, as an empty resources element.
        write(out.resolve("values/aapt-placeholders.xml"), placeholders.append("</resources>\n").toString());
        write(lib.resolve("res-aapt.done"), "");
        return out;
    }

    static String fixXml(String xml, Map<String, String> macros, Set<String> known) {
        // Definitions are removed, then a @macro reference is replaced only when it fills a whole
        // element text or attribute value, the two spots where a following < or quote can appear.
        xml = MACRO.matcher(xml).replaceAll("");
        for (Map.Entry<String, String> e : macros.entrySet()) {
            xml = xml.replace("@macro/" + e.getKey() + "<", e.getValue() + "<")
                    .replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"");
        }
        // id elements become item type id entries, percent dimens become items, and @id references
        // become @+id so an id can be used before it is declared.
        xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>")
                .replace("\"@id/", "\"@+id/").replace(">@id/", ">@+id/");
        Matcher d = DECLARE.matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (d.find()) {
            Set<String> seen = new HashSet<>();
            Matcher a = ATTR.matcher(d.group(2));
            StringBuilder body = new StringBuilder();
            while (a.find()) {
                String name = a.group(1);
                String attr = a.group();
                if (name.startsWith("android:")) {
                    String bare = name.substring(8);
                    // e.g. android:foo missing from the framework list becomes a local attr
                    // android_foo accepting any format; a known one is reduced to a bare reference
                    // to the framework attr.
                    if (!known.contains(bare)) {
                        name = "android_" + bare;
                        attr = "<attr name=\"" + name + "\" format=\"reference|color|dimension|float|integer|boolean|string|fraction\"/>";
                    } else {
                        attr = "<attr name=\"" + name + "\"/>";
                    }
                }
                // A second attr with the same name in one styleable is dropped; quoteReplacement
                // keeps $ and backslashes in the text literal.
                if (seen.add(name)) a.appendReplacement(body, Matcher.quoteReplacement(attr));
                else a.appendReplacement(body, "");
            }
            a.appendTail(body);
            d.appendReplacement(sb, Matcher.quoteReplacement(d.group(1) + body + d.group(3)));
        }
        d.appendTail(sb);
        xml = sb.toString();
        // Attributes and style items that API 29 does not know.
        Matcher attr = Pattern.compile("\\sandroid:(\\w+)=\"[^\"]*\"").matcher(xml);
        sb = new StringBuilder();
        while (attr.find()) attr.appendReplacement(sb, known.contains(attr.group(1)) ? Matcher.quoteReplacement(attr.group()) : "");
        attr.appendTail(sb);
        xml = sb.toString();
        // Style items naming an unknown android: attribute are removed whole, body included.
        Matcher item = Pattern.compile("<item\\s+name=\"android:(\\w+)\"[^>]*>.*?</item>", Pattern.DOTALL).matcher(xml);
        sb = new StringBuilder();
        while (item.find()) item.appendReplacement(sb, known.contains(item.group(1)) ? Matcher.quoteReplacement(item.group()) : "");
        item.appendTail(sb);
        return sb.toString();
    }

    /** "type name" -> "int value" or "int[] {…}", from an R.txt. */
    static Map<String, String> symbols(Path rtxt) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            // e.g. int id foo 0x7f010001 becomes key id foo with value int 0x7f010001, and a
            // styleable array keeps its { ... } as the fourth part; lines with fewer parts are
            // ignored and a repeated key keeps the last value.
            String[] p = line.split(" ", 4);
            if (p.length == 4) out.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        return out;
    }

    static void writeR(Path gen, String pkg, Map<String, String> values, Collection<String> names) throws IOException {
        Map<String, StringBuilder> classes = new TreeMap<>();
        for (String key : names) {
            String[] tn = key.split(" ");
            String v = values.get(key);
            // A name absent from the combined table gets a placeholder: a styleable without an
            // underscore is an array, so Foo gets int[] {} and Foo_bar gets int 0.
            if (v == null) v = key.startsWith("styleable ") && !tn[1].contains("_") ? "int[] {}" : "int 0";
            boolean array = v.startsWith("int[]");
            String value = v.substring(array ? 6 : 4).trim();
            // The prefix is cut by length (int[] is 6 characters with its space, int is 4) and the
            // braces are rebuilt, e.g. {0x1,0x2} becomes { 0x1,0x2 }.
            if (array) value = "{ " + value.replaceAll("^\\{|\\}$", "").trim() + " }";
            classes.computeIfAbsent(tn[0], t -> new StringBuilder())
                    .append("        public static final ").append(array ? "int[] " : "int ").append(tn[1])
                    .append(" = ").append(value).append(";\n");
        }
        StringBuilder r = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        // TreeMap keeps the nested classes in type order; within one type the order is that of
        // names.
        classes.forEach((type, body) -> r.append("    public static final class ").append(type).append(" {\n").append(body).append("    }\n"));
        write(gen.resolve(pkg.replace('.', '/') + "/R.java"), r.append("}\n").toString());
    }

    static String libraryPackage(Path lib) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
        // Every library passed in must declare a package, or the build stops here.
        if (!m.find()) throw new IllegalStateException("no package in " + lib);
        return m.group(1);
    }

    /** The app manifest with the libraries' permissions and application components, names made absolute. */
    static Path mergeManifest(List<Path> libs) throws IOException {
        String app = Files.readString(Paths.get("src/main/AndroidManifest.xml"));
        StringBuilder perms = new StringBuilder();
        StringBuilder parts = new StringBuilder();
        Pattern permission = Pattern.compile("<uses-permission[^>]*/>");
        Pattern application = Pattern.compile("<application[^>]*?(/>|>(.*?)</application>)", Pattern.DOTALL);
        for (Path lib : libs) {
            String pkg = libraryPackage(lib);
            // Comments are removed first so commented-out permissions or components are not
            // copied.
            String xml = Files.readString(lib.resolve("AndroidManifest.xml")).replaceAll("(?s)<!--.*?-->", "")
                    .replace("${applicationId}", PACKAGE);
            Matcher p = permission.matcher(xml);
            while (p.find()) if (!app.contains(p.group())) perms.append("    ").append(p.group()).append('\n');
            Matcher a = application.matcher(xml);
            if (a.find() && a.group(2) != null) {
                // Relative component names are made absolute with the library's package, e.g. .Foo
                // in package a.b becomes a.b.Foo; a self-closing application element adds nothing.
                parts.append(a.group(2).replace("android:name=\".", "android:name=\"" + pkg + ".")).append('\n');
            }
        }
        // Permissions go before the first <application tag and components before the first closing
        // tag; quoteReplacement keeps any $ in the copied text from being read as a group
        // reference.
        String merged = app.replaceFirst("(<application)", Matcher.quoteReplacement(perms.toString()) + "    $1")
                .replaceFirst("</application>", Matcher.quoteReplacement(parts.toString()) + "    </application>");
        Path out = TARGET.resolve("AndroidManifest.xml");
        write(out, merged);
        return out;
    }

    static void run(List<String> cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // The child shares this process's console, and any nonzero exit stops the build with the
        // full command line.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static void write(Path f, String text) throws IOException {
        Files.createDirectories(f.getParent());
        Files.writeString(f, text);
    }

    static void delete(Path dir) throws IOException {
        // The NOFOLLOW_LINKS check also removes a dangling symlink.
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts children before parents, e.g. a/b/c, then a/b, then a; the
            // walk does not follow links, so linked sources are unlinked, not deleted.
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
