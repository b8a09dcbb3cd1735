/*
 * Stand-in server (see ApiServer): the account's books and the catalogue.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class BookRoutes {

    static void register(ApiServer server) {
        // The session user's books (those of the user's classes) and the whole catalogue.
        server.route("GET channels", (request, parts) -> {
            JSONObject user = server.sessionUser(request);
            if (user == null) {
                return ApiServer.Reply.text(401, "Unauthorized");
            }
            JSONArray books = server.data.getJSONArray("books");
            JSONArray mine = new JSONArray();
            JSONArray catalogue = new JSONArray();
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = bookJson(server, books.getJSONObject(i), user);
                catalogue.put(book);
                if (new JSONArray(book.getString("Classes")).length() > 0) {
                    mine.put(book);
                }
            }
            return ApiServer.Reply.json(new JSONObject().put("books", mine).put("catalogue", catalogue));
        });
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
            boolean member = false;
            for (int j = 0; userClasses != null && j < userClasses.length(); j++) {
                member |= userClasses.getString(j).equals(c.getString("idClass"));
            }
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
        book.put("Size", BookFiles.zip(server, seed, latest.getString("Version")).length + " bytes");
        book.put("MD5", BookFiles.md5(BookFiles.zip(server, seed, latest.getString("Version"))));
        book.put("Classes", classes.toString());
        return book;
    }
}
