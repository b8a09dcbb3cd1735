/*
 * Stand-in server (see ApiServer): the reader library. Its zip is built from
 * stubs/server/data/library/ and listed with the MD5 of exactly the bytes that are served.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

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
        return BookFiles.zipTree(new File(server.dataDir, "library"), "");
    }
}
