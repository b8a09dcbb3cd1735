/*
 * Stand-in server (see ApiServer): the teacher's review. The assignments of the classes the
 * session user teaches with their submissions, and each submission's answers database
 * (stubs/server/data/answers/<idSubmission>.db) zipped as Answers_<ACTIVITY>.db.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ReviewRoutes {

    static void register(ApiServer server) {
        // The teacher's submissions that have no feedback yet.
        server.route("GET awaiting", (request, parts) -> {
            JSONObject user = server.sessionUser(request);
            if (user == null) {
                return ApiServer.Reply.text(401, "Unauthorized");
            }
            JSONArray awaiting = new JSONArray();
            for (JSONObject assignment : assignments(server, user)) {
                JSONArray submissions = assignment.getJSONArray("submissions");
                for (int i = 0; i < submissions.length(); i++) {
                    if (!submissions.getJSONObject(i).getBoolean("feedback")) {
                        awaiting.put(new JSONObject().put("idAssignment", assignment.getString("idAssignment"))
                                .put("idSubmission", submissions.getJSONObject(i).getString("idSubmission")));
                    }
                }
            }
            return ApiServer.Reply.json(awaiting);
        });

        server.route("GET submissions", (request, parts) -> {
            JSONObject user = server.sessionUser(request);
            if (user == null) {
                return ApiServer.Reply.text(401, "Unauthorized");
            }
            JSONArray reply = new JSONArray();
            for (JSONObject assignment : assignments(server, user)) {
                JSONObject book = server.find("books", "idBook", assignment.getString("idBook"));
                JSONObject out = new JSONObject();
                for (String key : new String[]{"idAssignment", "idClass", "idActivity", "activityName", "dueDate", "closeDate", "idBook"}) {
                    out.put(key, assignment.get(key));
                }
                out.put("classname", server.find("classes", "idClass", assignment.getString("idClass")).getString("name"));
                out.put("color", book.getString("Color"));
                out.put("zip", book.getString("folder"));
                out.put("bookname", book.getString("Book"));
                JSONArray submissions = new JSONArray();
                JSONArray seed = assignment.getJSONArray("submissions");
                for (int i = 0; i < seed.length(); i++) {
                    JSONObject s = seed.getJSONObject(i);
                    submissions.put(new JSONObject(s.toString())
                            .put("studentname", server.find("users", "idUser", s.getString("idUser")).getString("Username"))
                            .put("url", "answers/" + s.getString("idSubmission") + ".zip"));
                }
                reply.put(out.put("submissions", submissions));
            }
            return ApiServer.Reply.json(reply);
        });

        // answers/<idSubmission>.zip, only for a submission of the teacher's classes.
        server.route("GET answers", (request, parts) -> {
            JSONObject user = server.sessionUser(request);
            if (user == null) {
                return ApiServer.Reply.text(401, "Unauthorized");
            }
            String idSubmission = parts.length > 1 ? parts[1].replaceAll("\\.zip$", "") : "";
            for (JSONObject assignment : assignments(server, user)) {
                JSONArray submissions = assignment.getJSONArray("submissions");
                for (int i = 0; i < submissions.length(); i++) {
                    File db = new File(server.dataDir, "answers/" + idSubmission + ".db");
                    if (submissions.getJSONObject(i).getString("idSubmission").equals(idSubmission) && db.isFile()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                            zip.putNextEntry(new ZipEntry("Answers_" + assignment.getString("idActivity").toUpperCase(Locale.ROOT) + ".db"));
                            zip.write(Files.readAllBytes(db.toPath()));
                            zip.closeEntry();
                        }
                        return new ApiServer.Reply(200, bytes.toByteArray(), "application/zip");
                    }
                }
            }
            return ApiServer.Reply.text(404, "Not found");
        });
    }

    /** The seed assignments of the classes the user teaches. */
    private static List<JSONObject> assignments(ApiServer server, JSONObject user) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        JSONArray teaches = user.optJSONArray("teaches");
        JSONArray all = server.data.getJSONArray("assignments");
        for (int i = 0; i < all.length(); i++) {
            if (ApiServer.has(teaches, all.getJSONObject(i).getString("idClass"))) {
                mine.add(all.getJSONObject(i));
            }
        }
        return mine;
    }
}
