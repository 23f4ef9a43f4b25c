// Build step run by exec-maven-plugin (generate-sources): puts the Android libraries where Maven's
// compilers and Surefire see them, and links the resource APK that Robolectric loads.
//  1. every AAR's classes.jar and libs/*.jar are unpacked into target/classes (test-only AARs into
//     target/test-classes);
//  2. the app's res and a copy of each library's res (aapt-2-only syntax and attributes newer than
//     framework-res rewritten or dropped) are linked by Debian's aapt into target/resources.ap_,
//     which also writes the libraries' R classes to target/generated-sources/aapt;
//  3. target/test-classes/com/android/tools/test_config.properties points Robolectric at the APK.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrep {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        String frameworkRes = args[1];
        Path mainAars = target.resolve("aars/main"), testAars = target.resolve("aars/test");
        Set<String> mainNames = names(mainAars);
        Path stamp = target.resolve("aars/.unpacked");
        if (!Files.exists(stamp)) {
            for (String n : mainNames) unpackClasses(mainAars.resolve(n), target.resolve("classes"));
            for (String n : names(testAars)) {
                if (!mainNames.contains(n)) unpackClasses(testAars.resolve(n), target.resolve("test-classes"));
            }
            Files.createDirectories(stamp.getParent());
            Files.writeString(stamp, "");
        }
        Set<String> knownAttrs = frameworkAttrs(frameworkRes);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--non-constant-id",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes, "-F", target.resolve("resources.ap_").toString()));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.add("-S"); cmd.add(base.resolve("src/main/res").toString());
        Path libRes = target.resolve("aar-res");
        deleteTree(libRes);
        List<String> packages = new ArrayList<>();
        for (String n : mainNames) {
            try (ZipFile zip = new ZipFile(mainAars.resolve(n).toFile())) {
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                if (manifest == null) continue;
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, manifest));
                if (!m.find()) continue;
                Path res = libRes.resolve(n);
                boolean hasRes = false;
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (!e.getName().startsWith("res/") || e.isDirectory()) continue;
                    Path out = res.resolve(e.getName());
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    if (e.getName().endsWith(".xml")) data = fixXml(new String(data, "UTF-8"), knownAttrs).getBytes("UTF-8");
                    Files.write(out, data);
                    hasRes = true;
                }
                ZipEntry rtxt = zip.getEntry("R.txt");
                if (hasRes || (rtxt != null && rtxt.getSize() > 0)) packages.add(m.group(1));
                if (hasRes) { cmd.add("-S"); cmd.add(res.resolve("res").toString()); }
            }
        }
        Path rOut = target.resolve("generated-sources/aapt-all");
        deleteTree(rOut);
        Files.createDirectories(rOut);
        cmd.add("--extra-packages"); cmd.add(String.join(":", new TreeSet<>(packages)));
        cmd.add("-m"); cmd.add("-J"); cmd.add(rOut.toString());
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's own R is src/main/java/com/example/R.java; keep only the libraries' R classes.
        Path rKeep = target.resolve("generated-sources/aapt");
        deleteTree(rKeep);
        try (Stream<Path> s = Files.walk(rOut)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path rel = rOut.relativize(f);
                if (rel.toString().equals("com/example/R.java")) continue;
                Files.createDirectories(rKeep.resolve(rel).getParent());
                Files.copy(f, rKeep.resolve(rel));
            }
        }
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=com.example\n");
    }

    static Set<String> names(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new TreeSet<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".aar")).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    static void unpackClasses(Path aar, Path dest) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            if (c.isDirectory()) continue;
                            Path out = dest.resolve(c.getName());
                            Files.createDirectories(out.getParent());
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    static Set<String> frameworkAttrs(String apk) throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", apk).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        Matcher m = Pattern.compile("android:attr/([A-Za-z0-9_]+)").matcher(new String(p.getInputStream().readAllBytes(), "UTF-8"));
        while (m.find()) attrs.add(m.group(1));
        p.waitFor();
        return attrs;
    }

    static String fixXml(String xml, Set<String> known) {
        xml = xml.replaceAll("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>");
        StringBuilder sb = new StringBuilder();
        Matcher attr = Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"").matcher(xml);
        while (attr.find()) attr.appendReplacement(sb, known.contains(attr.group(1)) ? Matcher.quoteReplacement(attr.group()) : "");
        attr.appendTail(sb);
        xml = sb.toString();
        sb = new StringBuilder();
        Matcher item = Pattern.compile("<(?:item|attr) name=\"android:([A-Za-z0-9_]+)\"[^>]*(/>|>.*?</item>)", Pattern.DOTALL).matcher(xml);
        while (item.find()) item.appendReplacement(sb, known.contains(item.group(1)) ? Matcher.quoteReplacement(item.group()) : "");
        item.appendTail(sb);
        return sb.toString();
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        return new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
