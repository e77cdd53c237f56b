package fr.talraria.acemymusic.coeur

import java.net.URI
import java.net.URLEncoder

object UrlOutils {
    fun encoder(v: String): String = URLEncoder.encode(v, "UTF-8")

    /**
     * Vrai si [u] est une URL publique sûre contre SSRF : https strict sans
     * identifiants d'hôte, hôte externe sans port explicite autre que 443, hôtes
     * de boucle locale et plages IPv4 privées refusés.
     */
    fun urlPublique(u: String?): Boolean {
        if (u == null || u.length > 2048 || u.any { it.isWhitespace() || it.code < 32 || it.code == 127 }) return false
        val p = runCatching { URI(u) }.getOrNull() ?: return false
        if (p.scheme != "https" || p.rawUserInfo != null || (p.port != -1 && p.port != 443)) return false
        val hote = p.host?.lowercase() ?: return false
        val hoteNet = hote.trimEnd(*charArrayOf())
        if (hoteNet == "localhost") return false
        if (!hoteNet.contains('.') || hoteNet.contains(Regex("\\.(localhost|local|lan|internal)$"))) return false
        val hoteSansCrochets = hoteNet.trim(*charArrayOf())
        val ipv4 = hoteSansCrochets.matches(Regex("^[0-9.]+$"))
        if (ipv4) {
            val b = hoteSansCrochets.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
            if (b.size != 4 ||
                b[0] == 10 ||
                b[0] == 127 || b[0] == 0 ||
                (b[0] == 172 && b[1] in 16..31) ||
                (b[0] == 192 && b[1] == 168) || (b[0] == 169 && b[1] == 254) ||
                b[0] >= 224 || (b[0] == 100 && b[1] in 64..127)) return false
        }
        if (hoteSansCrochets.contains(':')) return false
        return true
    }
}
