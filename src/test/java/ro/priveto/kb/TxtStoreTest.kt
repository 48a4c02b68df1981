/*
 * Checks the text rules and storage that dictation depends on, through Txt and Store and with
 * Robolectric preferences. Snippet replacement reads its rules from the stored config, Txt.opts
 * builds request options from a config object and a package name, and Store is expected to recover
 * from broken JSON.
 */
package ro.priveto.kb

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Regulile pe care se sprijină dictarea: scurtături, stil pe categorii, config și istoric. */
@RunWith(RobolectricTestRunner::class)
class TxtStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Store.prefs(app)

    @Test fun snippetsIgnoreCaseAndDiacriticsKeepWordBoundariesAndApplyInOrder() {
        val snippets = JSONArray()
            .put(JSONObject().put("trigger", "sal").put("text", "salut prieten"))
            .put(JSONObject().put("trigger", " Pe curând ").put("text", "pa"))
            .put(JSONObject().put("trigger", "prieten").put("text", "amice"))
            .put(JSONObject().put("trigger", "").put("text", "gol"))
        // commit() writes synchronously, so the following read sees the config.
        prefs.edit().putString("config", JSONObject().put("snippets", snippets).toString()).commit()
        // "Sal" matches "sal" but "salam" does not, and "PE \t CURAND" matches the trimmed trigger
        // despite case, accent and spacing. The expected output shows the following punctuation
        // dropped with each matched phrase, that "prieten" from the first result is replaced
        // because rules run in order, and that the empty trigger never fires.
        assertEquals("salut amice salam, pa", Txt.aplicaScurtaturi(app, "Sal! salam, PE \t CURAND."))
    }

    @Test fun styleByAppCategoryWithDefaults() {
        assertEquals("email", Txt.categorie("com.microsoft.office.outlook"))
        assertEquals("personal", Txt.categorie("org.telegram.messenger"))
        assertEquals("lucru", Txt.categorie("com.microsoft.teams"))
        assertEquals("altele", Txt.categorie("com.android.chrome"))
        val cfg = JSONObject().put("lang", "en").put("dictionary", JSONArray().put("Priveto"))
            .put("styles", JSONObject().put("email", "formal"))
        val o = Txt.opts(cfg, "com.google.android.gm")
        assertEquals(listOf("dictare", "en", "formal", "[\"Priveto\"]", "com.google.android.gm"),
            listOf(o["mode"], o["lang"], o["style"], o["dictionary"].toString(), o["app"]))
        val d = Txt.opts(JSONObject(), "com.slack")
        // With no config keys, the options fall back to "ro", "neutru" and an empty dictionary.
        assertEquals(listOf("ro", "neutru", "[]"), listOf(d["lang"], d["style"], d["dictionary"].toString()))
    }

    @Test fun configAndHistoryRecoverAndKeepNewest200() {
        prefs.edit().putString("config", "{stricat").putString("history", "nu e json").commit()
        // A config that is not valid JSON reads as an empty object.
        assertEquals(0, Store.config(app).length())
        // Unreadable history is replaced rather than added to, giving one entry.
        Store.addHistory(app, "unu", "a", 1.5)
        assertEquals(1, JSONArray(prefs.getString("history", null)).length())
        val old = JSONArray().apply { for (i in 0 until 200) put(JSONObject().put("text", "v$i")) }
        prefs.edit().putString("history", old.toString()).commit()
        Store.addHistory(app, "nou", "com.app", 2.0)
        val h = JSONArray(prefs.getString("history", null))
        assertEquals(200, h.length())
        // The new entry goes first and the list is capped at 200, so the oldest entry, v199, is
        // dropped.
        assertEquals(listOf("nou", "v0", "v198"), listOf(0, 1, 199).map { h.getJSONObject(it).getString("text") })
        assertEquals("com.app", h.getJSONObject(0).getString("app"))
    }
}
