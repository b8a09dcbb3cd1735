/*
 * Stand-in server (see ApiServer): the client update check. The app's version is compared with the
 * latest and minimum versions of the seed: below the minimum the update is forced (3), below the
 * latest it is optional (2), otherwise there is none (0).
 */
package stubserver;

import org.json.JSONObject;

class UpdateRoutes {

    static void register(ApiServer server) {
        server.route("GET update", (request, parts) -> {
            if (!request.header("APIKEY").equals(server.data.getString("apiKey"))) {
                return ApiServer.Reply.text(401, "Unauthorized");
            }
            JSONObject client = server.data.getJSONObject("client");
            String version = request.param("version");
            int type = 0;
            if (compare(version, client.getString("minimum")) < 0) {
                type = 3;
            } else if (compare(version, client.getString("version")) < 0) {
                type = 2;
            }
            return ApiServer.Reply.json(new JSONObject()
                    .put("updateType", type)
                    .put("version", client.getString("version"))
                    .put("url", client.getString("url"))
                    .put("changelog", client.getString("changelog"))
                    .put("minimum", client.getString("minimum")));
        });
    }

    /** Compares dotted version numbers part by part. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
