/*
 * Unpacks the AAR dependencies, links every resource set through aapt and writes the Robolectric
 * config. main reads three path lists, unpacks each AAR into a cache folder and copies its jar
 * classes into classes or test-classes, then runs aapt once over the app's resources plus the res
 * folders of the main AARs. It then reads aapt's symbol table and writes an R class for each main
 * AAR package with the ids aapt assigned.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android build steps that Maven lacks, run in generate-sources:
 * unpacks each AAR's classes onto the class paths, links the app's and the AARs' resources with aapt
 * (the app R with final ids, one R per AAR package), and points Robolectric at the result.
 * Usage: java tools/AndroidResources.java <basedir> <builddir> <aapt> <framework-res.apk>
 */
public class AndroidResources {

	public static void main(String[] args) throws Exception {
		Path base = Paths.get(args[0]), build = Paths.get(args[1]);
		String aapt = args[2], framework = args[3];
		List<Path> main = list(build.resolve("aars-main.txt"));
		List<Path> provided = list(build.resolve("aars-provided.txt"));
		List<Path> test = list(build.resolve("aars-test.txt"));
		// An AAR also listed as main or provided is dropped from the test list, so it is unpacked
		// only once, into the main classes folder.
		test.removeAll(main);
		test.removeAll(provided);

		Path classes = build.resolve("classes"), testClasses = build.resolve("test-classes");
		List<Path> resDirs = new ArrayList<>();
		Map<String, Path> rTxts = new LinkedHashMap<>();
		for (Path aar : main) {
			Path dir = unpack(aar, build.resolve("aar"), classes);
			Path res = dir.resolve("res");
			if (Files.isDirectory(res)) resDirs.add(res);
			Path rTxt = dir.resolve("R.txt");
			// Only main AARs with a non-empty R.txt get a library R; the key is the package from
			// the AAR's own manifest.
			if (Files.exists(rTxt) && Files.size(rTxt) > 0) rTxts.put(packageOf(dir), rTxt);
		}
		for (Path aar : provided) unpack(aar, build.resolve("aar"), classes);
		for (Path aar : test) unpack(aar, build.resolve("aar"), testClasses);

		Path gen = build.resolve("generated-sources/r");
		Files.createDirectories(gen);
		List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
				"--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
				"-I", framework, "-J", gen.toString(), "--output-text-symbols", build.toString(),
				"-F", build.resolve("resources.ap_").toString(), "-S", base.resolve("src/main/res").toString()));
		for (Path res : resDirs) {
			cmd.add("-S");
			cmd.add(res.toString());
		}
		if (Files.isDirectory(base.resolve("src/main/assets"))) {
			cmd.add("-A");
			cmd.add(base.resolve("src/main/assets").toString());
		}
		// inheritIO sends aapt's messages to the build console; a non-zero exit stops the build
		// before any R is written.
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

		Map<String, String> values = new HashMap<>();
		// This R.txt is the one written by --output-text-symbols. A line such as "int string
		// app_name 0x7f0e001b" yields the key "string app_name" and the value "0x7f0e001b".
		for (String line : Files.readAllLines(build.resolve("R.txt"))) {
			String[] f = line.split(" ", 4);
			// The split is limited to 4 fields, so an int[] value such as "{ 0x1, 0x2 }" stays
			// whole in f[3].
			values.put(f[1] + " " + f[2], f[3]);
		}
		for (Map.Entry<String, Path> e : rTxts.entrySet()) {
			// The app's own package is skipped because aapt's -J output already holds its R.
			if (!e.getKey().equals("com.weldalia.mykijunior")) writeR(gen, e.getKey(), e.getValue(), values);
		}

		Path config = testClasses.resolve("com/android/tools/test_config.properties");
		Files.createDirectories(config.getParent());
		Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
				+ "android_resource_apk=" + build.resolve("resources.ap_") + "\n"
				+ "android_custom_package=com.weldalia.mykijunior\n");
	}

	static List<Path> list(Path file) throws IOException {
		// A missing list file yields an empty list, and empty path entries are skipped.
		String s = Files.exists(file) ? Files.readString(file).trim() : "";
		List<Path> out = new ArrayList<>();
		for (String e : s.split(File.pathSeparator)) if (!e.isEmpty()) out.add(Paths.get(e));
		return out;
	}

	/** Unzips the AAR once, copies its jars' classes into the given class folder and rewrites what aapt v1 rejects. */
	static Path unpack(Path aar, Path into, Path classes) throws IOException {
		String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
		// The marker name includes the class folder's name, so unpacking into classes and into
		// test-classes are tracked separately.
		Path dir = into.resolve(name), done = dir.resolve(".done-" + classes.getFileName());
		if (Files.exists(done)) return dir;
		unzip(Files.newInputStream(aar), dir, false);
		try (Stream<Path> jars = Files.walk(dir)) {
			for (Path jar : jars.filter(j -> j.toString().endsWith(".jar")).collect(Collectors.toList())) {
				// With classesOnly set, META-INF entries are skipped, so no jar manifest or
				// signature file lands among the classes.
				unzip(Files.newInputStream(jar), classes, true);
			}
		}
		Path res = dir.resolve("res");
		if (Files.isDirectory(res)) {
			try (Stream<Path> folders = Files.list(res)) {
				for (Path folder : folders.collect(Collectors.toList())) {
					Matcher m = Pattern.compile("-v(\\d+)").matcher(folder.getFileName().toString());
					// Only the first -v<number> in the folder name is checked: "values-v31" is
					// deleted, while "values-v21" and "drawable" are kept.
					if (m.find() && Integer.parseInt(m.group(1)) > 29) deleteTree(folder);
				}
			}
			try (Stream<Path> files = Files.walk(res)) {
				for (Path xml : files.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList())) {
					String s = Files.readString(xml);
					String t = s.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>")
							.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
					// A file is written back only when a replacement changed it.
					if (!t.equals(s)) Files.writeString(xml, t);
				}
			}
		}
		// The marker is created last, so a run that fails midway unpacks the AAR again next time.
		Files.createFile(done);
		return dir;
	}

	static void unzip(InputStream in, Path dir, boolean classesOnly) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
				if (e.isDirectory() || (classesOnly && e.getName().startsWith("META-INF/"))) continue;
				Path out = dir.resolve(e.getName()).normalize();
				// An entry whose normalized path leaves dir, such as "../x", is skipped.
				if (!out.startsWith(dir)) continue;
				Files.createDirectories(out.getParent());
				// Files.copy reads from the zip stream only up to the end of the current entry.
				Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	static void deleteTree(Path p) throws IOException {
		try (Stream<Path> s = Files.walk(p)) {
			// Reverse order puts children before their parent folders, so each folder is empty
			// when it is deleted.
			for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
		}
	}

	static String packageOf(Path dir) throws IOException {
		Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
		if (!m.find()) throw new IllegalStateException("no package in " + dir);
		return m.group(1);
	}

	/** A library R: the AAR's own symbols, with the ids that aapt gave them in this app. */
	static void writeR(Path gen, String pkg, Path rTxt, Map<String, String> values) throws IOException {
		Map<String, StringBuilder> types = new TreeMap<>();
		for (String line : Files.readAllLines(rTxt)) {
			String[] f = line.split(" ", 4);
			if (f.length < 4) continue;
			// A symbol that is missing from the app's table gets 0, or an empty array for int[].
			String value = values.getOrDefault(f[1] + " " + f[2], f[0].equals("int[]") ? "{ }" : "0");
			// int fields are written as non-final, while array fields are final.
			types.computeIfAbsent(f[1], k -> new StringBuilder()).append("\t\tpublic static ")
					.append(f[0].equals("int[]") ? "final int[] " : "int ").append(f[2]).append(" = ")
					.append(f[0].equals("int[]") ? "new int[] " : "").append(value).append(";\n");
		}
		// The TreeMap orders the nested classes by type name, for example attr before string.
		StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
		for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
			src.append("\tpublic static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("\t}\n");
		}
		Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
		Files.createDirectories(out.getParent());
		Files.writeString(out, src.append("}\n"));
	}
}
