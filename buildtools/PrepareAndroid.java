/*
 * Prepares the Android resources and R classes before compilation, using only the JDK and the aapt
 * tool. main first lists the framework's resources. It then unpacks every AAR under target/aars in
 * name order and rewrites the copied XML with sanitize so aapt accepts it. sanitize needs
 * frameworkResources filled and MACROS holding every macro before it runs, and it fills
 * UNSUPPORTED, which main then turns into a generated attrs file. aapt then packages the app and
 * AAR resources and writes the app's R.java plus an R.txt of final ids, from which main writes the
 * library packages' R classes.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven in generate-sources (JDK only, single-file source):
 * unpacks the AARs that maven-dependency-plugin copied to target/aars (classes and libs jars into
 * target/classes, res into target/aar-res with the syntax Debian's aapt cannot read rewritten), runs aapt
 * on src/main/res and the AARs' res into target/resources.ap_ and writes the R classes: the app's, the
 * maker's library packages (extending the app's) and each AAR's, from its R.txt, with the final ids.
 *
 * Usage: java buildtools/PrepareAndroid.java TARGET_DIR FRAMEWORK_RES_APK
 */
public class PrepareAndroid {
    /**
     * Must be the package declared in src/main/AndroidManifest.xml: main reads back the R.java
     * that aapt generated under this package's folder and makes its nested classes extendable.
     */
    static final String APP_PACKAGE = "com.fenvelin.apps.belveria";
    /**
     * Each package here gets an R whose nested classes are empty subclasses of the app's, so
     * R.string.x and the like written in those packages resolve to the app's ids.
     */
    static final String[] MAKER_PACKAGES = {"com.fenvelin.libs", "com.fenvelin.libs.ui", "com.fenvelin.libs.ui.catalog",
            "com.fenvelin.libs.abo", "com.fenvelin.libs.auth", "com.fenvelin.libs.carto",
            "com.fenvelin.libs.carto.mapview.mapbox", "com.fenvelin.libfusedlocation", "com.fenvelin.universal"};

    /**
     * Entries are "type/name", e.g. "attr/layout_width", filled once by readFrameworkResources
     * before any XML is sanitized; with an empty set, sanitize treats every android: attribute as
     * unknown.
     */
    static Set<String> frameworkResources = new HashSet<>();

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        String frameworkRes = args[1];
        // classes is only created, never emptied, while aar-res and the generated R folder are
        // deleted and rebuilt on each run, so no stale resource or R file survives from an earlier
        // run.
        Path classes = target.resolve("classes");
        Path aarRes = target.resolve("aar-res");
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(classes);
        deleteTree(aarRes);
        deleteTree(gen);
        Files.createDirectories(gen);
        // Must come before sanitize runs, since sanitize looks up every android: attribute in the
        // set this fills.
        readFrameworkResources(frameworkRes);

        List<String> resDirs = new ArrayList<>();
        Map<String, List<String>> libraryRTxt = new TreeMap<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // Sorting makes the AARs, their jars and their res folders come in the same order each
            // run; a later jar overwrites classes of the same path from an earlier one.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // e.g. target/aars/foo-1.0.aar gives foo-1.0, the folder under aar-res that its res is
            // copied into.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = aarRes.resolve(name);
            String pkg = null;
            List<String> rTxt = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unpackJar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/")) {
                        // The folder right under res/, e.g. res/values-v31/strings.xml gives
                        // values-v31, which the next check skips, so aapt never sees resources
                        // qualified for API 30 to 39.
                        String dir = n.substring(4, n.indexOf('/', 4));
                        if (dir.matches(".*-v(3[0-9])(-.*)?")) continue;
                        Path out = res.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else if (n.equals("AndroidManifest.xml")) {
                        // Only the package name is taken from the manifest; it names the R class
                        // written for this AAR.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        // Split on newlines only, so any carriage returns stay; libraryR trims
                        // each line before reading it.
                        rTxt = Arrays.asList(new String(zip.getInputStream(e).readAllBytes(), "UTF-8").split("\n"));
                    }
                }
            }
            // An AAR with no res entries, or only skipped ones, adds no -S folder to the aapt
            // command.
            if (Files.isDirectory(res)) resDirs.add(res.toString());
            // An AAR without a manifest package or with a blank R.txt gets no R class; two AARs
            // with the same package have their lines joined, and libraryR drops the repeated
            // entries.
            if (pkg != null && rTxt != null && rTxt.stream().anyMatch(l -> !l.isBlank())) {
                libraryRTxt.computeIfAbsent(pkg, k -> new ArrayList<>()).addAll(rTxt);
            }
        }
        List<Path> xmls;
        // Collected once and used twice: macros are read from every file first, so a @macro/
        // reference is inlined whatever file, or order, its definition comes in.
        try (Stream<Path> s = Files.walk(aarRes)) {
            xmls = s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // Matches only macros whose value has no markup, e.g. <macro name="m">@color/x</macro>
        // stores m -> @color/x; a name defined twice keeps the last value read.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path x : xmls) {
            Matcher m = macro.matcher(Files.readString(x));
            while (m.find()) MACROS.put(m.group(1), m.group(2));
        }
        // The folder name decides layout handling, e.g. res/layout-land/a.xml passes layout-land
        // and gets its "@id/ references turned into "@+id/.
        for (Path x : xmls) Files.writeString(x, sanitize(Files.readString(x), x.getParent().getFileName().toString()));
        // Written only after sanitize has run on every file, since sanitize is what fills
        // UNSUPPORTED; each name gets a top-level unsupported_android_<name> definition with a
        // broad format, backing the format-less declarations sanitize wrote.
        Path unsupported = aarRes.resolve("unsupported-attrs/values/attrs.xml");
        Files.createDirectories(unsupported.getParent());
        StringBuilder attrs = new StringBuilder("<resources>\n");
        // TreeSet sorts the names, so the file is the same on every run.
        for (String a : new TreeSet<>(UNSUPPORTED)) {
            attrs.append("  <attr name=\"unsupported_android_").append(a)
                    .append("\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>\n");
        }
        Files.writeString(unsupported, attrs.append("</resources>\n").toString());
        // Adds the unsupported-attrs folder, the parent of values, as the last resource folder.
        resDirs.add(unsupported.getParent().getParent().toString());

        // -m with -J writes R.java under package folders inside gen, --output-text-symbols writes
        // R.txt into target, and --auto-add-overlay lets later -S folders add resources that
        // earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", "src/main/AndroidManifest.xml", "-I", frameworkRes,
                "-F", target.resolve("resources.ap_").toString(), "-J", gen.toString(),
                "--output-text-symbols", target.toString()));
        // Relative paths resolve against the working directory, so the tool is run from the
        // project root; the app's res goes ahead of the AAR folders.
        if (Files.isDirectory(Paths.get("src/main/res"))) cmd.addAll(List.of("-S", "src/main/res"));
        for (String d : resDirs) cmd.addAll(List.of("-S", d));
        if (Files.isDirectory(Paths.get("src/main/assets"))) cmd.addAll(List.of("-A", "src/main/assets"));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A failed aapt stops the build before any R file is rewritten; its output already went to
        // this process's console through inheritIO.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path appR = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // aapt makes the nested classes final; dropping final lets the maker packages' R classes
        // below extend them, which would not compile otherwise.
        Files.writeString(appR, Files.readString(appR).replace("public static final class", "public static class"));
        // Keys are "type name", e.g. the line "int string app_name 0x7f0b0001" gives "string
        // app_name" -> "0x7f0b0001".
        Map<String, String> ids = readRTxt(target.resolve("R.txt"));
        Set<String> types = new TreeSet<>();
        // Every resource type the app ended up with, such as string or styleable, gets a subclass
        // in each maker package.
        for (String key : ids.keySet()) types.add(key.substring(0, key.indexOf(' ')));
        for (String pkg : MAKER_PACKAGES) {
            StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (String t : types) {
                sb.append("    public static final class ").append(t).append(" extends ").append(APP_PACKAGE)
                        .append(".R.").append(t).append(" {}\n");
            }
            writeR(gen, pkg, sb.append("}\n").toString());
        }
        for (Map.Entry<String, List<String>> e : libraryRTxt.entrySet()) {
            // The app's own package already has the R that aapt generated, so an AAR sharing it is
            // skipped rather than overwriting it.
            if (e.getKey().equals(APP_PACKAGE)) continue;
            writeR(gen, e.getKey(), libraryR(e.getKey(), e.getValue(), ids));
        }
    }

    static final Set<String> UNSUPPORTED = new HashSet<>();
    static final Map<String, String> MACROS = new HashMap<>();

    /** Rewrites what Debian's aapt (API 29 framework) cannot read; only the unpacked copies are touched. */
    static String sanitize(String xml, String dir) {
        // <id name="a"/> becomes <item type="id" name="a"/>, the older form of the same
        // declaration.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // Percent dimens only, e.g. <dimen name="w">50%</dimen> becomes <item type="dimen"
        // name="w">50%</item>; other dimens are left as they are.
        xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
        // Macro definitions are dropped together with the whitespace before them; main has already
        // stored their values in MACROS.
        xml = xml.replaceAll("\\s*<macro name=\"[^\"]+\">[^<]*</macro>", "");
        if (xml.contains("@macro/")) {
            // Each @macro/name is replaced by its stored value; an unknown name leaves the
            // reference as it was, and quoteReplacement keeps any $ or \ in a value literal.
            Matcher m = Pattern.compile("@macro/([A-Za-z_0-9]+)").matcher(xml);
            StringBuffer inlined = new StringBuffer();
            while (m.find()) m.appendReplacement(inlined, Matcher.quoteReplacement(MACROS.getOrDefault(m.group(1), m.group())));
            m.appendTail(inlined);
            xml = inlined.toString();
        }
        // attrs of newer frameworks: declared ones become a local attr, set ones are dropped
        Matcher declared = Pattern.compile("<attr [^>]*?name=\"android:([A-Za-z_0-9]+)\"[^>]*?/>").matcher(xml);
        StringBuffer sb = new StringBuffer();
        // For a self-closing declaration named android:foo: if the framework has attr/foo, it
        // stays but loses its format; otherwise foo is recorded in UNSUPPORTED and the declaration
        // becomes <attr name="unsupported_android_foo"/>.
        while (declared.find()) {
            String a = declared.group(1);
            String r;
            if (frameworkResources.contains("attr/" + a)) {
                r = declared.group().replaceAll("\\s+format=\"[^\"]*\"", "");
            } else {
                UNSUPPORTED.add(a);
                r = "<attr name=\"unsupported_android_" + a + "\"/>";
            }
            declared.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        declared.appendTail(sb);
        xml = sb.toString();
        // Style items that set an attribute the framework lacks are removed with their leading
        // whitespace; known ones stay unchanged.
        xml = replaceUnknown(xml, Pattern.compile("\\s*<item name=\"android:([A-Za-z_0-9]+)\"[^>]*>[^<]*</item>"), "attr/", 1);
        // The same for attributes on elements, e.g. android:foo="1" disappears when attr/foo is
        // not in frameworkResources.
        xml = replaceUnknown(xml, Pattern.compile("\\s+android:([A-Za-z_0-9]+)=\"[^\"]*\""), "attr/", 1);
        // Only in layout folders and only for quoted references: "@id/x" becomes "@+id/x", so aapt
        // creates the id even where nothing declares it.
        if (dir.startsWith("layout")) xml = xml.replace("\"@id/", "\"@+id/");
        return xml;
    }

    /**
     * Keeps each match whose chosen group, prefixed by type, is a framework resource and deletes
     * the rest; e.g. with "attr/", a match on android:foo survives only if "attr/foo" is in
     * frameworkResources.
     */
    static String replaceUnknown(String xml, Pattern p, String type, int group) {
        Matcher m = p.matcher(xml);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, frameworkResources.contains(type + m.group(group)) ? Matcher.quoteReplacement(m.group()) : "");
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static void readFrameworkResources(String apk) throws Exception {
        // Stderr is merged into the stream read below, so the process cannot stall on a full error
        // pipe while stdout is read.
        Process p = new ProcessBuilder("aapt", "dump", "resources", apk).redirectErrorStream(true).start();
        // A line such as "spec resource 0x... android:attr/layout_width" adds "attr/layout_width";
        // other lines are ignored.
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+/[A-Za-z_0-9.]+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                Matcher m = spec.matcher(line);
                if (m.find()) frameworkResources.add(m.group(1));
            }
        }
        // Waits only once the output has been read to its end.
        p.waitFor();
    }

    /** "type name" -> the R.txt value text ("0x7f..." or "{ ... }"). */
    static Map<String, String> readRTxt(Path file) throws IOException {
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(file)) {
            // At most four fields, so a styleable array keeps its spaces: "int[] styleable Foo {
            // 0x1, 0x2 }" gives the value "{ 0x1, 0x2 }"; lines with fewer fields are skipped.
            String[] f = line.split(" ", 4);
            if (f.length == 4) ids.put(f[1] + " " + f[2], f[3]);
        }
        return ids;
    }

    /**
     * Builds an AAR's R source from its own R.txt lines, taking each value from the app's final
     * ids so the library code uses the same numbers as the app.
     */
    static String libraryR(String pkg, List<String> rTxt, Map<String, String> ids) {
        Map<String, StringBuilder> byType = new TreeMap<>();
        Set<String> seen = new HashSet<>();
        for (String line : rTxt) {
            String[] f = line.trim().split(" ", 4);
            // Short lines and repeats of a type and name, as when two AARs share a package, are
            // skipped; the first occurrence wins.
            if (f.length < 4 || !seen.add(f[1] + " " + f[2])) continue;
            String value = ids.get(f[1] + " " + f[2]);
            // sanitize renamed android:bar declarations to unsupported_android_bar, so aapt names
            // the index differently; e.g. Foo_android_bar is looked up again as
            // Foo_unsupported_android_bar.
            if (value == null && f[1].equals("styleable")) {
                value = ids.get("styleable " + f[2].replaceFirst("_android_", "_unsupported_android_"));
            }
            // An entry aapt did not produce gets 0, or an empty array for int[].
            if (value == null) value = f[0].equals("int[]") ? "{ }" : "0";
            // Fields are static but not final, and keep the R.txt type (int or int[]) and name.
            byType.computeIfAbsent(f[1], k -> new StringBuilder()).append("        public static ").append(f[0])
                    .append(' ').append(f[2]).append(" = ").append(value).append(";\n");
        }
        // The TreeMap writes the nested classes in type-name order.
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : byType.entrySet()) {
            sb.append("    public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("    }\n");
        }
        return sb.append("}\n").toString();
    }

    static void writeR(Path gen, String pkg, String source) throws IOException {
        // e.g. package a.b.c goes to gen/a/b/c/R.java; folders are created as needed and an
        // existing file is replaced.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, source);
    }

    /**
     * Copies the entries of a nested jar into classes straight from the AAR's entry stream,
     * without writing the jar itself to disk.
     */
    static void unpackJar(InputStream in, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Skips directories, META-INF content other than META-INF/services files, and
            // module-info.class; && binds tighter than ||, so the services exception applies to
            // META-INF only.
            if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/") || n.endsWith("module-info.class")) continue;
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            // Copies just the current entry, since the zip stream ends at that entry's end; an
            // existing file at the same path is overwritten.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each folder is empty when it is
            // deleted; a missing folder is left alone.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
