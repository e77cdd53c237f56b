package fr.talraria.acemymusic.coeur

/**
 * Juger une adresse pour décider si on a le droit d'aller la chercher:
 * on sert depuis tout le monde SAUF l'intérieur du réseau.
 *
 * Fonction pure: ni log, ni I/O, ni horloge. Testée sans Android.
 */
object Adresses {

    private val IPV4 = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""")

    /**
     * Vrai si l'hôte désigne l'intérieur du réseau (boucle locale, plage privée,
     * lien-local, adresse réservée).
     */
    fun hotePrive(hote: String): Boolean {
        // Strip brackets and a trailing dot first, so "[::1]" and "localhost." reach the checks
        // below.
        val h = hote.lowercase().trimEnd('.').removePrefix("[").removeSuffix("]")
        if (h.isEmpty() || h == "localhost") return true
        // These suffixes count as internal from the name alone, without any lookup.
        if (h.endsWith(".localhost") || h.endsWith(".local") || h.endsWith(".internal")) return true

        IPV4.matchEntire(h)?.let { m ->
            val (a, b) = m.destructured.toList().take(2).map { it.toInt() }
            return a == 0 || a == 10 || a == 127 ||                 // 0/8, 10/8, 127/8
                (a == 169 && b == 254) ||                           // lien-local (et son 169.254.169.254)
                (a == 172 && b in 16..31) ||                        // 172.16/12
                (a == 192 && b == 168) ||                           // 192.168/16
                (a == 100 && b in 64..127) ||                       // partage opérateur 100.64/10
                a >= 224
        }

        // This is reached only for text that is not four dotted numbers, and a colon is taken to
        // mean IPv6.
        if (':' in h) {           // IPv6: non-routable, boucle, lien-local, ULA
            return h == "::" || h == "::1" || h.startsWith("fc") || h.startsWith("fd") ||
                h.startsWith("fe80") || h.startsWith("::ffff:")
        }

        // Reste ce qui ressemble à une IPv4 sous une autre écriture (nombre décimal
        // seul, ou préfixe 0x): refus.
        if (h.all { it.isDigit() } || h.startsWith("0x")) return true
        return false
    }

    /**
     * L'adresse, si elle pointe vers Internet: bornée à [max] caractères, https,
     * et d'hôte public.
     */
    fun httpsPublique(u: String?, max: Int = 2000): String? {
        val s = urlHttpsSure(u) ?: return null
        // The length limit applies to the whole address, before the host is extracted.
        if (s.length > max) return null
        val reste = s.substring(8)
        val auth = reste.substringBefore('/').substringBefore('?').substringBefore('#')
        // A bracketed IPv6 host keeps its brackets. Otherwise the port is cut, so "host:8443"
        // gives "host".
        val h = if (auth.startsWith("[")) auth.substringBefore(']') + "]"
                else auth.substringBefore(':')
        return if (hotePrive(h)) null else s
    }
}
