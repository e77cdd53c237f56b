package fr.talraria.acemymusic.coeur

/**
 * Quelle proposition montrer en premier ; les autres restent un recours sur demande. Pure.
 *
 * Les pistes **par le son** passent toujours. Une proposition NETTOYAGE doit apporter un
 * artiste ou un titre nouveau et lisible. Les autres exigent le même artiste, aucune alerte,
 * un score d'au moins 85 et une identité actuelle (tags ∪ nom de fichier) complète et lisible.
 */
object MeilleureProposition {

    /**
     * Le texte est-il vide, sans aucune lettre, ou un identifiant opaque : au moins 12
     * caractères, uniquement des chiffres, des lettres hexadécimales, des tirets et des soulignés ?
     */
    fun nomOpaque(texte: String?): Boolean {
        val nom = texte?.trim().orEmpty()
        if (nom.isEmpty()) return true
        // Example: "2019 - 01" has no letter, so it counts as opaque.
        if (nom.none { it.isLetter() }) return true
        // Example: "facade-decaf" (12 characters, hex letters and a dash) counts as opaque, while
        // "deadbeef" has only 8 characters and does not.
        return nom.length >= 12 && nom.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' || it == '-' || it == '_' }
    }

    /** L'identité actuelle (tags ∪ nom de fichier) est-elle COMPLÈTE et LISIBLE ? */
    fun identiteComplete(actuels: ChampsTags, nomFichier: String): Boolean {
        val (artiste, titre) = NettoyageFichiers.identite(
            actuels.artiste, actuels.titre, nomFichier,
        )
        return artiste.isNotBlank() && titre.isNotBlank() && !nomOpaque(titre)
    }

    /** Une proposition NETTOYAGE apporte-t-elle un artiste ou un titre nouveau et lisible ? */
    private fun nettoyageUtile(p: PropositionTags, actuels: ChampsTags): Boolean {
        val a = p.champs.artiste?.trim().orEmpty()
        val t = p.champs.titre?.trim().orEmpty()
        if (a.isEmpty() && t.isEmpty()) return false // rien à apporter
        // titre opaque et pas d'artiste : rien à gagner
        if (nomOpaque(t) && a.isEmpty()) return false
        // artiste absent ou inchangé : il faut un titre nouveau
        if (a.isEmpty() || a == actuels.artiste?.trim()) {
            // Trimmed strings are compared exactly, so a title that differs only in case counts as
            // new.
            if (t.isEmpty() || t == actuels.titre?.trim()) return false
        }
        // Even with a new artist, the title must be readable. An empty title is opaque, so the
        // proposal is rejected.
        return !nomOpaque(t)
    }

    /** Une proposition digne d'être montée seule au 1er plan. */
    fun candidate(p: PropositionTags, actuels: ChampsTags, nomFichier: String): Boolean {
        // Checked before the source, alert and score tests, so sound-based proposals bypass all of
        // them.
        if (SourcesTags.parLeSon(p)) return true // répond à partir de l'audio, pas du titre
        if (p.source == SourceTags.NETTOYAGE) return nettoyageUtile(p, actuels)
        // A score of exactly 85 passes.
        if (p.autreArtiste || p.alerte != null || p.score < 85) return false
        return identiteComplete(actuels, nomFichier)
    }

    /**
     * @return la première candidate (ou null) et le RESTE (recours « autres propositions ») ;
     *   sans candidate, null et la liste entière.
     */
    fun partager(
        l: List<PropositionTags>,
        actuels: ChampsTags,
        nomFichier: String,
    ): Pair<PropositionTags?, List<PropositionTags>> {
        val i = l.indexOfFirst { candidate(it, actuels, nomFichier) }
        // Example: with [A, B, C] and B the first candidate, the result is B and [A, C]. The rest
        // keeps its order.
        return if (i >= 0) l[i] to (l.take(i) + l.drop(i + 1)) else null to l
    }
}
