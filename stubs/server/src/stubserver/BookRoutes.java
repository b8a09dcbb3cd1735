/*
 * Stand-in server (see ApiServer): the account's books and the catalogue, book zips per version,
 * versions, covers and the registration of a download for a device. A seed book with a "Size" is
 * served with that Content-Length: a smaller Size cuts the zip off; a larger one sends the zip, then
 * a byte every 50 ms for 5 s and breaks off (a download still running, or too big for the device).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;

class BookRoutes {

    static void register(ApiServer server) {
        // The session user's books (those of the user's classes); the catalogue offers the same books.
        server.route("GET channels", (request, parts) -> {
            JSONObject user = server.sessionUser(request);
            if (user == null) {
                return ApiServer.Reply.text(401, "Unauthorized");
            }
            JSONArray books = server.data.getJSONArray("books");
            JSONArray mine = new JSONArray();
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = bookJson(server, books.getJSONObject(i), user);
                if (new JSONArray(book.getString("Classes")).length() > 0) {
                    mine.put(book);
                }
            }
            return ApiServer.Reply.json(new JSONObject().put("books", mine).put("catalogue", mine));
        });
        // books/<idBook>/zip[?version=v] and books/<idBook>/versions, for a session user.
        server.route("GET books", (request, parts) -> {
            JSONObject seed = parts.length == 3 ? server.find("books", "idBook", parts[1]) : null;
            if (server.sessionUser(request) == null) {
                return ApiServer.Reply.text(401, "Unauthorized");
            }
            if (seed == null) {
                return ApiServer.Reply.text(404, "Not found");
            }
            if (parts[2].equals("versions")) {
                return ApiServer.Reply.json(seed.getJSONArray("versions"));
            }
            JSONArray versions = seed.getJSONArray("versions");
            String version = request.param("version");
            byte[] zip = BookFiles.zip(server, seed, version.isEmpty()
                    ? versions.getJSONObject(versions.length() - 1).getString("Version") : version);
            if (!parts[2].equals("zip") || zip == null) {
                return ApiServer.Reply.text(404, "Not found");
            }
            return seed.has("Size") ? stream(request.exchange, zip, seed.getLong("Size"))
                    : new ApiServer.Reply(200, zip, "application/zip");
        });
        // books/<idBook>/device with idDevice: the session user has downloaded the book on that device.
        server.route("POST books", (request, parts) -> {
            JSONObject user = server.sessionUser(request);
            if (user == null) {
                return ApiServer.Reply.text(401, "Unauthorized");
            }
            if (parts.length != 3 || !parts[2].equals("device") || server.find("books", "idBook", parts[1]) == null
                    || request.param("idDevice").isEmpty()) {
                return ApiServer.Reply.text(404, "Not found");
            }
            user.append("bookDevices", new JSONObject().put("idBook", parts[1]).put("idDevice", request.param("idDevice")));
            return ApiServer.Reply.text(200, "true");
        });
        server.route("GET covers", (request, parts) -> {
            File cover = new File(server.dataDir, "covers/" + (parts.length == 2 ? parts[1] : ""));
            return cover.isFile() ? new ApiServer.Reply(200, Files.readAllBytes(cover.toPath()), "image/png")
                    : ApiServer.Reply.text(404, "Not found");
        });
    }

    /** Answers with Content-Length size itself; null tells ApiServer the reply is sent. */
    private static ApiServer.Reply stream(HttpExchange exchange, byte[] zip, long size) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, size);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(zip, 0, (int) Math.min(size, zip.length));
            out.flush();
            for (int i = 0; i < 100 && size > zip.length + i; i++) {
                Thread.sleep(50);
                out.write(0);
                out.flush();
            }
        } catch (IOException e) {
            // the client stopped reading
        }
        exchange.close();
        return null;
    }

    /** The book as the app reads it: its latest version, and the user's classes that have it. */
    static JSONObject bookJson(ApiServer server, JSONObject seed, JSONObject user) throws Exception {
        JSONArray versions = seed.getJSONArray("versions");
        JSONObject latest = versions.getJSONObject(versions.length() - 1);
        JSONArray classes = new JSONArray();
        JSONArray seedClasses = server.data.getJSONArray("classes");
        JSONArray userClasses = user.optJSONArray("classes");
        for (int i = 0; i < seedClasses.length(); i++) {
            JSONObject c = seedClasses.getJSONObject(i);
            boolean member = ApiServer.has(userClasses, c.getString("idClass"));
            JSONArray classBooks = c.getJSONArray("books");
            for (int j = 0; member && j < classBooks.length(); j++) {
                if (classBooks.getString(j).equals(seed.getString("idBook"))) {
                    classes.put(new JSONObject().put("name", c.getString("name"))
                            .put("idClass", c.getString("idClass")).put("endDate", c.getString("endDate")));
                }
            }
        }
        JSONObject book = new JSONObject();
        for (String key : new String[]{"idBook", "Book", "Description", "NumPages", "Color", "OnlineRequired",
                "MobileSupport", "Visibality", "ReleaseDate", "ReadingMode", "FullscreenMode", "ShortCode"}) {
            book.put(key, seed.get(key));
        }
        book.put("Version", latest.getString("Version"));
        book.put("VersionReleaseDate", latest.getString("ReleaseDate"));
        book.put("Url", "books/" + seed.getString("idBook") + "/" + seed.getString("folder") + ".zip");
        book.put("Thumbnail", seed.getString("folder") + ".png");
        book.put("ImageUrl", "covers/" + seed.getString("folder") + ".png");
        byte[] zip = BookFiles.zip(server, seed, latest.getString("Version"));
        book.put("Size", String.format(Locale.US, "%.2f MB", (seed.has("Size") ? seed.getLong("Size") : zip.length) / 1048576.0));
        book.put("MD5", BookFiles.md5(zip));
        book.put("Classes", classes.toString());
        return book;
    }
}
