/*
 * Lists each file in the folder args[0], opens it as a zip and, if it holds a classes.jar entry,
 * streams that inner jar entry by entry into the folder args[1], creating parent folders and
 * overwriting existing files. Archives without classes.jar are passed over.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Unzips the classes.jar of each AAR in args[0] into the class folder args[1]. */
public class UnpackAars {
    public static void main(String[] args) throws Exception {
        Path out = Path.of(args[1]);
        try (var aars = Files.list(Path.of(args[0]))) {
            for (Path aar : (Iterable<Path>) aars::iterator) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    ZipEntry classes = zip.getEntry("classes.jar");
                    if (classes == null) continue;
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classes))) {
                        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                            Path target = out.resolve(e.getName()).normalize();
                            // The name is normalized before the startsWith check, so an entry such
                            // as "../x.class" resolves outside out and is skipped. Directory
                            // entries and META-INF entries are also skipped.
                            if (e.isDirectory() || !target.startsWith(out) || e.getName().startsWith("META-INF/")) continue;
                            Files.createDirectories(target.getParent());
                            // Files.copy reads the ZipInputStream only to the end of the current
                            // entry.
                            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }
}
