/*
 * Stand-in server (see ApiServer): claim codes and password-reset requests.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountScreenRoutes {

    static void register(ApiServer server) {
        // A class's claim code makes the session user one of its students; answers the class name.
        server.route("POST claim", (request, parts) -> {
            JSONObject user = server.sessionUser(request);
            if (user == null) {
                return ApiServer.Reply.text(401, "Unauthorized");
            }
            String code = request.param("code");
            JSONObject c = code.isEmpty() ? null : server.find("classes", "claimCode", code);
            if (c == null) {
                return ApiServer.Reply.text(404, "Unknown code");
            }
            JSONArray classes = user.getJSONArray("classes");
            if (!ApiServer.has(classes, c.getString("idClass"))) {
                classes.put(c.getString("idClass"));
                c.getJSONArray("students").put(user.getString("idUser"));
            }
            return ApiServer.Reply.text(200, c.getString("name"));
        });

        // A reset link is mailed to an account's email; answers the address, or 404 for none.
        server.route("POST password", (request, parts) -> {
            JSONObject user = server.find("users", "email", request.param("email"));
            if (user == null) {
                return ApiServer.Reply.text(404, "Unknown email");
            }
            user.put("resetRequested", true);
            return ApiServer.Reply.text(200, user.getString("email"));
        });
    }
}
