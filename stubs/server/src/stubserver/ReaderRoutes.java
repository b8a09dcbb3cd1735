/*
 * Stand-in server (see ApiServer): an activity's answers sent from the reader.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

class ReaderRoutes {

    static void register(ApiServer server) {
        // Stores the session user's answers to an activity of one of the user's books.
        server.route("POST submissions", (request, parts) -> {
            JSONObject user = server.sessionUser(request);
            if (user == null) {
                return ApiServer.Reply.text(401, "Unauthorized");
            }
            JSONObject book = server.find("books", "idBook", request.param("idBook"));
            if (book == null || !ApiServer.has(book.optJSONArray("activities"), request.param("idActivity"))) {
                return ApiServer.Reply.text(404, "No such activity");
            }
            if (!readsBook(server, user, book.getString("idBook"))) {
                return ApiServer.Reply.text(403, "Not a book of your classes");
            }
            JSONArray answers;
            try {
                answers = new JSONArray(request.param("answers"));
            } catch (JSONException e) {
                return ApiServer.Reply.text(400, "Answers are not a list");
            }
            if (!server.data.has("activitySubmissions")) {
                server.data.put("activitySubmissions", new JSONArray());
            }
            JSONArray stored = server.data.getJSONArray("activitySubmissions");
            JSONObject submission = new JSONObject().put("idSubmission", "S" + (stored.length() + 1))
                    .put("idUser", user.getString("idUser")).put("idBook", book.getString("idBook"))
                    .put("idActivity", request.param("idActivity")).put("answers", answers)
                    .put("base", request.param("base")).put("score", request.param("score"))
                    .put("submittedDate", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
            stored.put(submission);
            return ApiServer.Reply.json(new JSONObject().put("idSubmission", submission.getString("idSubmission"))
                    .put("submittedDate", submission.getString("submittedDate")));
        });
    }

    private static boolean readsBook(ApiServer server, JSONObject user, String idBook) throws JSONException {
        JSONArray classes = user.optJSONArray("classes");
        for (int i = 0; classes != null && i < classes.length(); i++) {
            JSONObject c = server.find("classes", "idClass", classes.getString(i));
            if (c != null && ApiServer.has(c.getJSONArray("books"), idBook)) {
                return true;
            }
        }
        return false;
    }
}
