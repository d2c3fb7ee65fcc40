/*
 * Stands in for the backend's directory of services (DOS) and its postcode look-up: the services
 * of data/services.json near the easting/northing of a postcode of data/postcodes.json.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class HealthDirectory {

    private static final double METRES_PER_MILE = 1609.344;

    private final JsonObject postcodes;
    private final JsonObject types;
    private final List<JsonObject> services = new ArrayList<>();

    HealthDirectory(JsonObject postcodeData, JsonObject serviceData) {
        postcodes = postcodeData.getAsJsonObject("postcodes");
        types = serviceData.getAsJsonObject("types");
        for (JsonElement service : serviceData.getAsJsonArray("services")) {
            services.add(service.getAsJsonObject());
        }
    }

    /**
     * The services of the asked type, each with patientDistance in miles (one decimal), nearest
     * first. The type is a key of "types" (e.g. "gp") or a type name ("GP Practice"); either
     * stands for every name of its group (GP Practice, GP in hours).
     */
    JsonArray near(String postcode, String type) {
        JsonObject origin = locate(postcode);
        if (origin == null) {
            throw new StandInServer.Refusal(404, "Unknown postcode " + postcode + ".");
        }
        List<String> typeNames = new ArrayList<>(List.of(type.trim()));
        for (Map.Entry<String, JsonElement> group : types.entrySet()) {
            List<String> names = new ArrayList<>();
            for (JsonElement name : group.getValue().getAsJsonArray()) names.add(name.getAsString());
            if (group.getKey().equalsIgnoreCase(type.trim()) || names.stream().anyMatch(type.trim()::equalsIgnoreCase)) {
                typeNames.addAll(names);
            }
        }
        List<Map.Entry<Double, JsonObject>> found = new ArrayList<>();
        for (JsonObject service : services) {
            String typeName = service.getAsJsonObject("type").get("name").getAsString();
            if (typeNames.stream().noneMatch(typeName::equalsIgnoreCase)) continue;
            double metres = Math.hypot(
                    service.get("easting").getAsDouble() - origin.get("easting").getAsDouble(),
                    service.get("northing").getAsDouble() - origin.get("northing").getAsDouble());
            found.add(Map.entry(metres / METRES_PER_MILE, service));
        }
        found.sort(Comparator.comparingDouble(Map.Entry::getKey));
        JsonArray reply = new JsonArray();
        for (Map.Entry<Double, JsonObject> entry : found) {
            JsonObject service = entry.getValue().deepCopy();
            service.addProperty("patientDistance", String.format(Locale.ROOT, "%.1f", entry.getKey()));
            reply.add(service);
        }
        return reply;
    }

    /** The full postcode's entry, else its outward code's entry, else null. */
    private JsonObject locate(String postcode) {
        JsonObject full = postcodes.getAsJsonObject(normalize(postcode));
        return full != null ? full : postcodes.getAsJsonObject(outwardCode(postcode));
    }

    /** "ls14ap" → "LS1 4AP": upper case, one space before the three-character inward code. */
    static String normalize(String postcode) {
        String compact = postcode.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        return compact.length() > 4 ? compact.substring(0, compact.length() - 3) + " " + compact.substring(compact.length() - 3) : compact;
    }

    /** "LS1 4AP" → "LS1"; a bare outward code stays as it is. */
    static String outwardCode(String postcode) {
        String normalized = normalize(postcode);
        int space = normalized.indexOf(' ');
        return space < 0 ? normalized : normalized.substring(0, space);
    }
}
