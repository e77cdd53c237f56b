package fr.talraria.acemymusic.coeur

/**
 * Logique de l'index des fichiers du stockage local : signatures, écarts entre
 * deux scans, clés d'un morceau, format et débit affichables.
 */
object IndexFichiers {

    /** Ce que le scan sait d'un fichier. [etiquettes] = empreinte des champs qu'on
     *  peut corriger sans que ni la taille ni la date ne bougent. */
    data class Signature(val id: Long, val taille: Long, val modifie: Long, val etiquettes: Int = 0)

    /** Différence entre un catalogue déjà lu et le stockage d'aujourd'hui. */
    data class Ecarts(
        val nouveaux: List<Long>,
        val modifies: List<Long>,
        val disparus: List<Long>,
    ) { val vide get() = nouveaux.isEmpty() && modifies.isEmpty() && disparus.isEmpty() }

    /**
     * Les fichiers inconnus, modifiés ou disparus. Un fichier dont la taille OU la
     * date OU [Signature.etiquettes] a bougé compte comme modifié.
     */
    fun ecarts(connus: Map<Long, Signature>, actuels: Collection<Signature>): Ecarts {
        val nouveaux = ArrayList<Long>()
        val modifies = ArrayList<Long>()
        val vus = HashSet<Long>(actuels.size * 2)
        for (sig in actuels) {
            vus.add(sig.id)
            val avant = connus[sig.id]
            when {
                avant == null -> nouveaux += sig.id
                avant.taille != sig.taille || avant.modifie != sig.modifie ||
                    avant.etiquettes != sig.etiquettes -> modifies += sig.id
            }
        }
        // Any known id that the current scan did not report counts as gone.
        val disparus = connus.keys.filter { it !in vus }
        return Ecarts(nouveaux, modifies, disparus)
    }

    /** Empreinte des champs du tag éditables sans changer la taille ni la date. */
    fun etiquettes(m: Morceau): Int =
        listOf(m.artiste, m.titre, m.album, m.dureeMs, m.annee).hashCode()

    /** Toutes les clés d'un fichier, à partir des identités de [IndexLocal.identites]. */
    fun cles(m: Morceau): List<String> = cles(m, IndexLocal.identites(m))

    /**
     * Variante à identités pré-calculées : d'abord les clés fortes de chaque
     * identité, puis (sans identité) la clé du titre seul, enfin les clés souples.
     */
    fun cles(m: Morceau, ids: List<Pair<String, String>>): List<String> {
        // The LinkedHashSet keeps the strong-then-title-then-loose order and drops keys that
        // several identities share.
        val cles = LinkedHashSet<String>()
        val marque = IndexLocal.marqueFichier(m)
        for ((a, t) in ids) cles.add(IndexLocal.cleFichier(marque, a, t))
        // The title-only key is added only when there is no identity, so a file always gets at
        // least one key if its title is not blank.
        if (ids.isEmpty() && m.titre.isNotBlank()) cles.add(Normalisation.cleAime("", m.titre))
        for ((a, t) in ids) cles.addAll(IndexLocal.souplesFichier(marque, a, t))
        return cles.toList()
    }

    /** MIME → extension. */
    private val PAR_MIME = mapOf(
        "audio/mpeg" to "mp3",
        "audio/mp4" to "m4a", "audio/aac" to "aac", "audio/x-aac" to "aac",
        "audio/ogg" to "ogg", "audio/opus" to "opus",
        "audio/webm" to "webm", "video/webm" to "webm",
        "audio/x-matroska" to "mka",
        "audio/flac" to "flac", "audio/x-flac" to "flac",
        "audio/wav" to "wav", "audio/x-wav" to "wav",
    )

    /**
     * Format affichable d'un fichier : l'extension du nom si elle a l'air d'une
     * vraie (courte, alphanumérique), sinon le MIME, sinon « ? ».
     */
    fun format(nom: String, mime: String?): String {
        val ext = nom.substringAfterLast('.', "").lowercase()
        // With no dot the extension is empty, so the MIME type decides.
        if (ext.isNotEmpty() && ext.length <= 5 && ext.all { it.isLetterOrDigit() }) return ext
        // Parameters are removed before lookup, so "audio/ogg; codecs=opus" gives "ogg". A null or
        // unlisted MIME type gives "?".
        return PAR_MIME[mime?.lowercase()?.substringBefore(';')?.trim()] ?: "?"
    }

    /**
     * Débit du fichier en kbit/s : le débit ANNONCÉ quand il est plausible, sinon
     * l'estimation taille ÷ durée ; `null` si ni l'un ni l'autre n'est
     * exploitable (durée < 1 s, taille inconnue…).
     */
    fun debitKbps(taille: Long, dureeMs: Long, annonceBps: Int?): Int? {
        // An announced rate outside 1,000 to 20,000,000 bit/s is ignored. An accepted one is
        // rounded to the nearest kbit/s: 128,499 gives 128 and 128,500 gives 129.
        annonceBps?.takeIf { it in 1_000..20_000_000 }?.let { return (it + 500) / 1000 }
        if (taille <= 0L || dureeMs < 1_000L) return null
        // Bytes × 8 over seconds, in kbit/s. For example, 4,000,000 bytes over 250,000 ms gives
        // 32,000,000 / 250 / 1000 = 128.
        val kbps = (taille * 8.0 / (dureeMs / 1000.0) / 1000.0).toInt()
        // An estimate of 0 or above 20,000 kbit/s gives null rather than a misleading figure.
        return kbps.takeIf { it in 1..20_000 }
    }

    /** « FORMAT · N kbit/s », ou le format seul si le débit est inconnu. */
    fun libelleFormat(format: String, debitKbps: Int?): String {
        val f = format.uppercase()
        val d = debitKbps?.let { " · $it kbit/s" } ?: ""
        return f + d
    }
}
