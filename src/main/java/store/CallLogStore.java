/*
 * Stores call records as JSON strings in private SharedPreferences and reads back each record's
 * personal flag.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

// Keeps each call's record (CallMonitorService.toJson) under its call id.
public final class CallLogStore {
    private CallLogStore() {
    }

    private static SharedPreferences records(Context context) {
        return context.getSharedPreferences("callrec_store", Context.MODE_PRIVATE);
    }

    public static void save(Context context, JSONObject record) {
        // apply writes asynchronously, and saving a second record with the same callId replaces
        // the first.
        records(context).edit().putString(record.optString("callId"), record.toString()).apply();
    }

    /** The stored personal flag of that call, or null when no record holds one. */
    public static Boolean lookupFlag(Context context, String callId) {
        String json = records(context).getString(callId, null);
        try {
            JSONObject record = json == null ? null : new JSONObject(json);
            // A record with personal true gives TRUE and one without the key gives null.
            // Unparsable JSON, or a value getBoolean rejects, lands in the catch and also gives
            // null.
            return record == null || !record.has("personal") ? null : record.getBoolean("personal");
        } catch (JSONException e) {
            return null;
        }
    }
}
