/*
 * Stand-in server (see ApiServer): the account. A login checks the password and answers one entry
 * per organization of the user (an object for one, an array for several). This device is added to
 * the user's devices while under the limit; at the limit the reply has Status 1 and its session
 * only lists and releases devices until one is released, which registers this device. Guest logins
 * while registration is on, the registration flag and the session check.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class AccountRoutes {

    private static final String GUEST_SETTINGS = "{\"eGazette\": false, \"carrotz\": false, \"carrotzProfile\": false,"
            + " \"soundingBoard\": false, \"review\": false, \"liveBook\": false, \"highlight\": false}";

    static void register(ApiServer server) {
        // Sessions of logins at the device limit: token to {idUser, device waiting for a slot}.
        Map<String, JSONObject> pending = new HashMap<>();

        server.route("POST login", (request, parts) -> {
            if (request.param("email").isEmpty() || request.param("password").isEmpty()) {
                return ApiServer.Reply.text(400, "Email and password are required");
            }
            JSONObject user = server.find("users", "email", request.param("email"));
            if (user == null || !user.getString("password").equals(request.param("password"))) {
                return ApiServer.Reply.text(401, "Unauthorized");
            }
            return login(server, pending, user, request);
        });
        server.route("POST guest", (request, parts) -> {
            if (!server.data.getBoolean("registration")) {
                return ApiServer.Reply.text(403, "Registration is closed");
            }
            JSONArray users = server.data.getJSONArray("users");
            JSONObject guest = new JSONObject().put("idUser", "G" + (users.length() + 1)).put("Username", "Guest")
                    .put("UserType", "1").put("organizations", new JSONArray().put("1")).put("classes", new JSONArray())
                    .put("deviceLimit", 1).put("devices", new JSONArray()).put("Settings", new JSONObject(GUEST_SETTINGS));
            users.put(guest);
            return login(server, pending, guest, request);
        });
        server.route("GET devices", (request, parts) -> {
            JSONObject user = user(server, pending, request);
            return user == null ? ApiServer.Reply.text(401, "Unauthorized") : ApiServer.Reply.json(user.getJSONArray("devices"));
        });
        server.route("DELETE devices", (request, parts) -> {
            JSONObject user = user(server, pending, request);
            if (user == null) {
                return ApiServer.Reply.text(401, "Unauthorized");
            }
            JSONArray devices = user.getJSONArray("devices");
            int index = parts.length == 2 ? indexOf(devices, URLDecoder.decode(parts[1], StandardCharsets.UTF_8)) : -1;
            if (index < 0) {
                return ApiServer.Reply.text(404, "No such device");
            }
            devices.remove(index);
            JSONObject waiting = pending.remove(request.header("PASSWORD"));
            if (waiting != null) {
                devices.put(waiting.getJSONObject("device"));
                server.sessions.put(request.header("PASSWORD"), user.getString("idUser"));
            }
            return ApiServer.Reply.text(200, "true");
        });
        server.route("GET registration", (request, parts) -> ApiServer.Reply.json(
                new JSONObject().put("showRegister", server.data.getBoolean("registration") ? 1 : 0)));
        server.route("GET session", (request, parts) -> server.sessionUser(request) == null
                ? ApiServer.Reply.text(401, "Unauthorized") : ApiServer.Reply.text(200, "true"));
    }

    /** Opens a session for the user on the requesting device and answers the login reply. */
    private static ApiServer.Reply login(ApiServer server, Map<String, JSONObject> pending, JSONObject user,
                                         ApiServer.Request request) throws Exception {
        if (user.optBoolean("suspended")) {
            return ApiServer.Reply.json(new JSONObject().put("Status", 2).put("Message", "Account suspended"));
        }
        String token = UUID.randomUUID().toString();
        String today = LocalDate.now().toString();
        JSONArray devices = user.getJSONArray("devices");
        int index = indexOf(devices, request.param("device"));
        int status = 0;
        if (index >= 0) {
            devices.getJSONObject(index).put("lastLogin", today);
        } else {
            JSONObject device = new JSONObject().put("idDevice", request.param("device"))
                    .put("name", request.param("name")).put("os", request.param("os")).put("lastLogin", today);
            if (devices.length() < user.getInt("deviceLimit")) {
                devices.put(device);
            } else {
                status = 1;
                pending.put(token, new JSONObject().put("idUser", user.getString("idUser")).put("device", device));
            }
        }
        if (status == 0) {
            server.sessions.put(token, user.getString("idUser"));
        }
        JSONObject settings = user.optJSONObject("Settings");
        JSONArray organizations = user.getJSONArray("organizations");
        JSONArray entries = new JSONArray();
        for (int i = 0; i < organizations.length(); i++) {
            JSONObject organization = server.find("organizations", "idOrganization", organizations.getString(i));
            entries.put(new JSONObject().put("Status", status).put("Token", token).put("Username", user.opt("Username"))
                    .put("TokenExpiryDate", LocalDateTime.now().plusDays(30).truncatedTo(ChronoUnit.SECONDS).toString())
                    .put("idUser", user.getString("idUser"))
                    .put("Key", user.getString("idUser") + "-" + organization.getString("idOrganization"))
                    .put("ServerTime", Long.toString(System.currentTimeMillis() / 1000))
                    .put("UserType", user.opt("UserType")).put("ApiKey", server.data.getString("apiKey"))
                    .put("Settings", settings == null ? null : settings.toString())
                    .put("idOrganization", organization.getString("idOrganization"))
                    .put("Organization", organization.getString("Organization")));
        }
        return ApiServer.Reply.json(entries.length() == 1 ? entries.get(0) : entries);
    }

    /** The user of a session, or of a login still waiting for a device slot, or null. */
    private static JSONObject user(ApiServer server, Map<String, JSONObject> pending, ApiServer.Request request) throws Exception {
        JSONObject waiting = pending.get(request.header("PASSWORD"));
        return waiting == null ? server.sessionUser(request) : server.find("users", "idUser", waiting.getString("idUser"));
    }

    private static int indexOf(JSONArray devices, String idDevice) throws Exception {
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("idDevice").equals(idDevice)) {
                return i;
            }
        }
        return -1;
    }
}
