package ro.priveto.kb

import android.content.Context
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

object Txt {
    /** Categoria aplicației curente (pentru stilul pe categorii), după package. */
    fun categorie(pkg: String): String = when {
        // The first matching rule wins, and the match is on a substring of the package name.
        pkg == "com.google.android.gm" || pkg.contains(Regex("mail|outlook|thunderbird|proton")) -> "email"
        pkg.contains(Regex("whatsapp|telegram|messenger|orca|signal|viber|instagram|facebook|discord|snapchat")) -> "personal"
        pkg.contains(Regex("slack|teams|skype|office|notion|jira|trello|asana|clickup")) -> "lucru"
        else -> "altele"
    }

    /** Opțiunile de dictare pentru app-ul curent, cu stilul pe categorie. */
    fun opts(cfg: JSONObject, pkg: String): JSONObject {
        val styles = cfg.optJSONObject("styles") ?: JSONObject()
        val cat = categorie(pkg)
        return JSONObject()
            .put("mode", "dictare")
            .put("lang", cfg.optString("lang", "ro"))
            .put("style", styles.optString(cat, "neutru"))   // email/personal/lucru/altele
            .put("dictionary", cfg.optJSONArray("dictionary") ?: JSONArray())
            .put("app", pkg)
    }

    /**
     * Expandează scurtăturile: fiecare apariție a declanșatorului (urmat opțional de . sau !)
     * este înlocuită cu textul lung. Potrivire insensibilă la majuscule/diacritice și frontiere de cuvânt.
     */
    fun aplicaScurtaturi(c: Context, text: String): String {
        val cfg = Store.config(c)
        // Without snippets the text is returned unchanged.
        val arr = cfg.optJSONArray("snippets") ?: return text
        var rez = text
        // Snippets are applied in order, so a later trigger can also match text inserted by an
        // earlier one.
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            val trig = s.optString("trigger").trim()
            val lung = s.optString("text")
            if (trig.isEmpty() || lung.isEmpty()) continue
            val trBase = baseLetters(trig)                       // fără diacritice, pentru comparare
            // Any run of whitespace in the trigger matches any run of whitespace in the text. Each
            // word is escaped, so punctuation is matched literally.
            val sepRe = Regex("\\s+").split(trBase).joinToString("\\s+") { Regex.escape(it) }
            // Frontieră de cuvânt pe litere/cifre Unicode.
            val re = Regex("(^|[^\\p{L}\\p{N}])" + sepRe + "(?=$|[^\\p{L}\\p{N}])[.!]?", RegexOption.IGNORE_CASE)
            // Matching runs on the stripped text, but the slices are copied from the original.
            // This only works because the two texts have the same indices.
            val strip = baseLetters(rez)                         // aceeași lungime de text, pentru indici
            val sb = StringBuilder(); var last = 0
            for (m in re.findAll(strip)) {
                val inceputMatch = m.range.first + m.groupValues[1].length // păstrează caracterul de dinaintea declanșatorului
                sb.append(rez, last, inceputMatch).append(lung); last = m.range.last + 1
            }
            sb.append(rez.substring(last)); rez = sb.toString()
        }
        return rez
    }

    private fun baseLetters(s: String): String = buildString {
        // Every char gives exactly one char (the first one after NFD), so the length stays the
        // same. For example, "ă" becomes "a".
        for (ch in s) append(Normalizer.normalize(ch.toString(), Normalizer.Form.NFD)[0])
    }
}
