// Android resources without Gradle/SDK: runs Debian's aapt (v1) over the app's res/ plus the res/ of every
// unpacked AAR, keeping the ids of the hand-kept R.java, and writes Robolectric's test_config.properties.
// Called by exec-maven-plugin (app/pom.xml); run by hand:  java tools/AndroidRes.java key=value ...
//
// keys: package, manifest, res, rjava (hand-kept R.java), aars (dir with one sub-dir per unpacked AAR),
//       framework (framework-res.apk), out (work dir), gen (dir for the libraries' R.java),
//       testconfig (path of com/android/tools/test_config.properties to write), aapt (default: aapt),
//       assets (optional assets dir)
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

public class AndroidRes {
  static Map<String, String> A = new HashMap<>();

  static Path p(String k) { return Paths.get(A.get(k)).toAbsolutePath().normalize(); }

  /** type -> (name -> id) from an R.java (hand-kept or generated). int[] styleables are skipped. */
  static Map<String, Map<String, Integer>> readR(Path rjava) throws IOException {
    Map<String, Map<String, Integer>> r = new TreeMap<>();
    String type = null;
    Pattern cls = Pattern.compile("class\\s+(\\w+)\\s*\\{"), fld = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)\\s*;");
    for (String line : Files.readAllLines(rjava)) {
      Matcher m = cls.matcher(line);
      if (m.find() && !m.group(1).equals("R")) type = m.group(1);
      m = fld.matcher(line);
      while (m.find() && type != null && !type.equals("styleable"))
        r.computeIfAbsent(type, t -> new TreeMap<>()).put(m.group(1), (int) Long.parseLong(m.group(2).substring(2), 16));
    }
    return r;
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path f : (Iterable<Path>) s::iterator) {
        Path t = to.resolve(from.relativize(f).toString());
        if (Files.isDirectory(f)) Files.createDirectories(t);
        else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    try (Stream<Path> s = Files.walk(d)) {
      for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
    }
  }

  /** Framework attributes newer than Debian's framework-res.apk (Android 10, API 29) used by AARs. */
  static final List<String> NEWER_FRAMEWORK_ATTRS = List.of("lStar");

  /** aapt2-only syntax and newer framework attributes that Debian's aapt (v1) rejects, rewritten in place. */
  static void aapt1Compat(Path res) throws IOException {
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(f -> f.toString().endsWith(".xml")).toList()) {
        String x = Files.readString(f), y = x;
        if (f.getParent().getFileName().toString().startsWith("values"))
          y = y.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        for (String a : NEWER_FRAMEWORK_ATTRS)
          y = y.replaceAll("<attr\\s+name=\"android:" + a + "\"\\s*/>", "")
               .replaceAll("\\s+android:" + a + "=\"[^\"]*\"", "");
        if (!y.equals(x)) Files.writeString(f, y);
      }
    }
  }

  /** Library code still reads R.styleable.X_android_lStar: alias it to X_lStar (or index 0 if absent). */
  static void aliasDroppedStyleables(Path gen) throws IOException {
    try (Stream<Path> s = Files.walk(gen)) {
      for (Path f : s.filter(f -> f.getFileName().toString().equals("R.java")).toList()) {
        String x = Files.readString(f);
        StringBuilder add = new StringBuilder();
        Matcher m = Pattern.compile("public static final int\\[\\] (\\w+)\\s*=").matcher(x);
        while (m.find()) for (String a : NEWER_FRAMEWORK_ATTRS) {
          String dropped = m.group(1) + "_android_" + a, same = m.group(1) + "_" + a;
          if (x.contains(" " + dropped + " ") || x.contains(" " + dropped + "=")) continue;
          Matcher v = Pattern.compile("int " + same + "\\s*=\\s*(\\w+);").matcher(x);
          if (!v.find()) continue;
          add.append("        public static final int ").append(dropped).append(" = ").append(v.group(1)).append(";\n");
        }
        if (add.length() == 0) continue;
        int i = x.indexOf("public static final class styleable {");
        i = x.indexOf('\n', i) + 1;
        Files.writeString(f, x.substring(0, i) + add + x.substring(i));
      }
    }
  }

  public static void main(String[] args) throws Exception {
    for (String a : args) { int i = a.indexOf('='); A.put(a.substring(0, i), a.substring(i + 1)); }
    String pkg = A.get("package");
    if (!Files.exists(p("framework")))
      throw new IllegalStateException(p("framework") + " missing: apt-get install aapt android-framework-res");
    Path out = p("out"), gen = p("gen");
    deleteTree(out); deleteTree(gen);
    Files.createDirectories(out); Files.createDirectories(gen);

    // 1. app res + values/public.xml generated from the hand-kept R.java, so aapt keeps those ids
    Map<String, Map<String, Integer>> kept = readR(p("rjava"));
    Path appRes = out.resolve("app-res");
    copyTree(p("res"), appRes);
    StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    // R names a style Theme.X as Theme_X: public.xml takes the name as the values files spell it
    Set<String> dotted = new HashSet<>();
    try (Stream<Path> s = Files.walk(p("res"))) {
      for (Path f : s.filter(f -> f.toString().endsWith(".xml")).toList()) {
        Matcher m = Pattern.compile("<style\\s+name=\"([^\"]+)\"").matcher(Files.readString(f));
        while (m.find()) dotted.add(m.group(1));
      }
    }
    kept.forEach((type, m) -> m.forEach((name, id) -> {
      String res = type.equals("style") ? dotted.stream().filter(d -> d.replace('.', '_').equals(name)).findFirst().orElse(name) : name;
      pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, res, id));
    }));
    Files.createDirectories(appRes.resolve("values"));
    Files.writeString(appRes.resolve("values/public.xml"), pub + "</resources>\n");

    // 2. res/ and package name of every AAR (sorted for stable ids)
    List<Path> libRes = new ArrayList<>();
    SortedSet<String> libPkgs = new TreeSet<>();
    Pattern pk = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
    try (Stream<Path> s = Files.list(p("aars"))) {
      for (Path d : s.sorted().toList()) {
        Path man = d.resolve("AndroidManifest.xml");
        if (!Files.exists(man)) continue;
        Matcher m = pk.matcher(Files.readString(man));
        if (!m.find()) continue;
        // Only libraries that have resources get an R class (as AGP does with non-transitive R).
        boolean hasRes = false;
        if (Files.isDirectory(d.resolve("res")))
          try (Stream<Path> rs = Files.list(d.resolve("res"))) { hasRes = rs.findAny().isPresent(); }
        if (hasRes) {
          Path copy = out.resolve("lib-res").resolve(d.getFileName().toString());
          copyTree(d.resolve("res"), copy);
          aapt1Compat(copy);
          libRes.add(copy);
          if (!m.group(1).equals(pkg)) libPkgs.add(m.group(1));
        }
      }
    }

    // 3. aapt package
    List<String> cmd = new ArrayList<>(List.of(A.getOrDefault("aapt", "aapt"), "package", "-f", "--auto-add-overlay",
        "--no-version-vectors", "-M", p("manifest").toString(), "-I", p("framework").toString(),
        "-F", out.resolve("resources.ap_").toString(), "-m", "-J", gen.toString(), "-S", appRes.toString()));
    for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
    if (A.get("assets") != null && Files.isDirectory(p("assets"))) { cmd.add("-A"); cmd.add(p("assets").toString()); }
    if (!libPkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", libPkgs)); }
    Files.writeString(out.resolve("aapt-command.txt"), String.join(" \\\n  ", cmd) + "\n");
    Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String log = new String(pr.getInputStream().readAllBytes());
    int rc = pr.waitFor();
    Files.writeString(out.resolve("aapt.log"), log);
    if (rc != 0) { System.err.println(log); throw new IllegalStateException("aapt failed (" + rc + "), see " + out.resolve("aapt.log")); }

    aliasDroppedStyleables(gen);

    // 4. the app's R: check aapt gave the hand-kept ids, then drop the generated copy (the kept one is compiled)
    Path genR = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Map<String, Map<String, Integer>> got = readR(genR);
    List<String> bad = new ArrayList<>(), missingInKept = new ArrayList<>();
    kept.forEach((type, m) -> m.forEach((name, id) -> {
      Integer g = got.getOrDefault(type, Map.of()).get(name);
      if (!id.equals(g)) bad.add(type + "/" + name + " kept=0x" + Integer.toHexString(id) + " aapt=" + (g == null ? "none" : "0x" + Integer.toHexString(g)));
    }));
    Files.copy(genR, out.resolve("R.java.aapt"), StandardCopyOption.REPLACE_EXISTING);
    Files.delete(genR);
    if (!bad.isEmpty()) throw new IllegalStateException("aapt ids differ from the hand-kept R.java:\n  " + String.join("\n  ", bad));

    // 5. Robolectric (binary resources): com/android/tools/test_config.properties
    Path manifestCopy = out.resolve("AndroidManifest.xml");
    Files.copy(p("manifest"), manifestCopy, StandardCopyOption.REPLACE_EXISTING);
    Path tc = p("testconfig");
    Files.createDirectories(tc.getParent());
    Files.writeString(tc, "android_merged_manifest=" + manifestCopy + "\n"
        + "android_resource_apk=" + out.resolve("resources.ap_") + "\n"
        + "android_custom_package=" + pkg + "\n");
    System.out.println("aapt: " + libRes.size() + " AAR res dirs, R for " + libPkgs.size() + " library packages; "
        + kept.values().stream().mapToInt(Map::size).sum() + " hand-kept ids verified; wrote " + tc);
  }
}
