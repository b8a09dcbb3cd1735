/*
 * Stand-in server (see ApiServer): book zips built from the files of each version in
 * stubs/server/data/books/<folder>/<version>/, under the path the app extracts into its files dir
 * (contents/<folder>/...).
 */
package stubserver;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class BookFiles {

    static byte[] zip(ApiServer server, JSONObject seed, String version) throws Exception {
        File root = new File(server.dataDir, "books/" + seed.getString("folder") + "/" + version);
        if (!root.isDirectory()) {
            return null;
        }
        return zipTree(root, "contents/" + seed.getString("folder") + "/");
    }

    /** The files under root, in sorted order with entry time 0, named by their path under it after the prefix. */
    static byte[] zipTree(File root, String prefix) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, root, prefix);
        }
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream zip, File dir, String prefix) throws Exception {
        File[] files = dir.listFiles();
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                add(zip, file, prefix + file.getName() + "/");
            } else {
                ZipEntry entry = new ZipEntry(prefix + file.getName());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }
}
