/*
 * Stand-in server (see ApiServer): the reader library. Its zip is built from
 * stubs/server/data/library/ and listed with the MD5 of exactly the bytes that are served.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class LibraryRoutes {

    static void register(ApiServer server) {
        server.route("GET libraries", (request, parts) -> {
            if (server.sessionUser(request) == null) {
                return ApiServer.Reply.text(401, "Unauthorized");
            }
            String url = "http://" + request.header("Host") + "/api/files/library.zip";
            return ApiServer.Reply.json(new JSONArray().put(new JSONObject()
                    .put("MD5Android", BookFiles.md5(zip(server))).put("UrlAndroid", url)));
        });
        server.route("GET files", (request, parts) -> parts.length == 2 && parts[1].equals("library.zip")
                ? new ApiServer.Reply(200, zip(server), "application/zip")
                : ApiServer.Reply.text(404, "Not found"));
    }

    static byte[] zip(ApiServer server) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File root = new File(server.dataDir, "library");
            for (File dir : sorted(root)) {
                for (File file : sorted(dir)) {
                    ZipEntry entry = new ZipEntry(dir.getName() + "/" + file.getName());
                    entry.setTime(0);
                    zip.putNextEntry(entry);
                    zip.write(Files.readAllBytes(file.toPath()));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    private static File[] sorted(File dir) {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        return files;
    }
}
