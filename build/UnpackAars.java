/*
 * For each argument that names a directory, opens every .aar file in it as a zip archive and
 * writes its entries into a sibling directory named after the file. Arguments that are not
 * directories are skipped.
 */
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Build step: unpacks every .aar of the given folders into a folder of its own name (Maven can't open AARs). */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        for (String folder : args) {
            if (!Files.isDirectory(Paths.get(folder))) continue;
            try (DirectoryStream<Path> aars = Files.newDirectoryStream(Paths.get(folder), "*.aar")) {
                for (Path aar : aars) {
                    String name = aar.getFileName().toString();
                    // Drops the four characters of ".aar", so libs/foo.aar unpacks into libs/foo.
                    Path out = aar.resolveSibling(name.substring(0, name.length() - 4));
                    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                            Path target = out.resolve(e.getName()).normalize();
                            // An entry whose name normalizes to a path outside out, such as one
                            // starting with "../", is skipped.
                            if (!target.startsWith(out)) continue;
                            if (e.isDirectory()) { Files.createDirectories(target); continue; }
                            Files.createDirectories(target.getParent());
                            // Copies only up to the end of the current entry, and overwrites a
                            // file left by an earlier run.
                            Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }
}
