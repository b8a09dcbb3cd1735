/*
 * Stand-in server (see ApiServer): a teacher's live books and the students of a class.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class LiveBookRoutes {

    static void register(ApiServer server) {
        // One entry a book and class, for the classes the session user teaches.
        server.route("GET livebooks", (request, parts) -> {
            JSONObject user = server.sessionUser(request);
            if (user == null) {
                return ApiServer.Reply.text(401, "Unauthorized");
            }
            JSONArray entries = new JSONArray();
            JSONArray teaches = user.optJSONArray("teaches");
            for (int i = 0; teaches != null && i < teaches.length(); i++) {
                JSONObject c = server.find("classes", "idClass", teaches.getString(i));
                JSONArray classBooks = c.getJSONArray("books");
                for (int j = 0; j < classBooks.length(); j++) {
                    JSONObject book = BookRoutes.bookJson(server, server.find("books", "idBook", classBooks.getString(j)), user);
                    book.put("Classes", new JSONArray().put(new JSONObject().put("name", c.getString("name"))
                            .put("idClass", c.getString("idClass")).put("endDate", c.getString("endDate"))).toString());
                    entries.put(book.put("idClass", c.getString("idClass")).put("ClassName", c.getString("name")));
                }
            }
            return ApiServer.Reply.json(entries);
        });

        // students/<idClass>: the students of a class the session user teaches.
        server.route("GET students", (request, parts) -> {
            JSONObject user = server.sessionUser(request);
            if (user == null) {
                return ApiServer.Reply.text(401, "Unauthorized");
            }
            JSONObject c = parts.length < 2 ? null : server.find("classes", "idClass", parts[1]);
            if (c == null) {
                return ApiServer.Reply.text(404, "No such class");
            }
            if (!ApiServer.has(user.optJSONArray("teaches"), c.getString("idClass"))) {
                return ApiServer.Reply.text(403, "Not your class");
            }
            JSONArray students = new JSONArray();
            JSONArray ids = c.getJSONArray("students");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject student = server.find("users", "idUser", ids.getString(i));
                students.put(new JSONObject().put("idUser", student.getString("idUser")).put("Username", student.getString("Username")));
            }
            return ApiServer.Reply.json(students);
        });
    }
}
