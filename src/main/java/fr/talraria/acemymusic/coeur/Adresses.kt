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
            // Judged on the eight groups, so every spelling of one address (zeros written out,
            // "::" elsewhere, dotted IPv4 tail) gets the same answer; text that is no IPv6 address
            // is refused.
            val g = groupesIpv6(h) ?: return true
            return (g.take(7).all { it == 0 } && g[7] <= 1) || (g[0] and 0xfe00) == 0xfc00 ||
                (g[0] and 0xffc0) == 0xfe80 || (g.take(5).all { it == 0 } && g[5] == 0xffff)
        }

        // Reste ce qui ressemble à une IPv4 sous une autre écriture (nombre décimal
        // seul, ou préfixe 0x): refus.
        if (h.all { it.isDigit() } || h.startsWith("0x")) return true
        return false
    }

    private val GROUPE = Regex("""[0-9a-f]{1,4}""")

    /** Les huit groupes d'une adresse IPv6 écrite en texte (minuscules), ou null. */
    private fun groupesIpv6(h: String): List<Int>? {
        // A dotted IPv4 tail ("::ffff:127.0.0.1") stands for the last two groups.
        val v4 = IPV4.matchEntire(h.substringAfterLast(':'))?.destructured?.toList()?.map { it.toInt() }
        if (v4 != null && v4.any { it > 255 }) return null
        val texte = if (v4 == null) h else h.substringBeforeLast(':') + ":" +
            (v4[0] * 256 + v4[1]).toString(16) + ":" + (v4[2] * 256 + v4[3]).toString(16)
        val parties = texte.split("::").map { if (it.isEmpty()) emptyList() else it.split(':') }
        if (parties.size > 2 || parties.flatten().any { !GROUPE.matches(it) }) return null
        val zeros = 8 - parties.sumOf { it.size }
        if (if (parties.size == 2) zeros < 1 else zeros != 0) return null
        return parties[0].map { it.toInt(16) } + List(zeros) { 0 } +
            parties.getOrElse(1) { emptyList() }.map { it.toInt(16) }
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
