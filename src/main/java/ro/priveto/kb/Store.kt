/*
 * Keeps settings and dictation history as JSON strings in one private SharedPreferences file;
 * unreadable stored JSON falls back to an empty object or array instead of throwing.
 */
package ro.priveto.kb

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object Store {
    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("priveto_kb", Context.MODE_PRIVATE)

    fun config(c: Context): JSONObject = try { JSONObject(prefs(c).getString("config", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }

    fun addHistory(c: Context, text: String, app: String, secs: Double) {
        val p = prefs(c)
        val arr = try { JSONArray(p.getString("history", "[]")) } catch (e: Exception) { JSONArray() }
        val id = System.currentTimeMillis()
        val nou = JSONArray().put(JSONObject().put("id", "k$id").put("t", id).put("text", text).put("app", app).put("secs", secs))
        // The new entry goes first, followed by at most 199 older ones, so only the 200 newest are
        // kept.
        val lim = minOf(arr.length(), 199); for (i in 0 until lim) nou.put(arr.get(i))
        p.edit().putString("history", nou.toString()).apply()
    }
}
