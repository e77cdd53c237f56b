package fr.talraria.acemymusic.coeur

/** Le journal des écritures faites par l'app, afin de pouvoir les annuler.
 *
 * Annuler n'est possible que si l'empreinte courante du fichier correspond à celle laissée par
 * l'app (empreinteApres) : si le fichier a changé depuis, on ne touche à rien. */
object JournalEcritures {
    /** Ajoute une écriture et garde les [max] plus récentes : renvoie (liste conservée, écritures
     *  sorties). */
    fun ajouter(
        journal: List<EcritureFaite>,
        e: EcritureFaite,
        max: Int = 20,
    ): Pair<List<EcritureFaite>, List<EcritureFaite>> {
        // The oldest entries sit at the front, so trimming takes from the front: a journal of 20
        // plus one new entry with max 20 gives 21, and the first one leaves.
        val neuf = journal + e
        val sortis = if (neuf.size > max) neuf.take(neuf.size - max) else emptyList()
        // Dropping exactly what left keeps the two lists disjoint and in order. A journal already
        // over max is trimmed too: 25 + 1 with max 20 removes 6.
        return neuf.drop(sortis.size) to sortis
    }

    /** La dernière écriture portant l'identifiant [id], ou null. */
    fun derniere(journal: List<EcritureFaite>, id: Long): EcritureFaite? =
        journal.lastOrNull { it.id == id }

    /** Annulable si l'empreinte courante du fichier = celle laissée par l'app. */
    fun annulable(e: EcritureFaite, empreinteActuelle: String?): Boolean =
        empreinteActuelle != null && e.empreinteApres == empreinteActuelle

    /** Retire une écriture (par égalité de valeur) du journal. */
    fun retirer(journal: List<EcritureFaite>, e: EcritureFaite): List<EcritureFaite> =
        journal.filterNot { it == e }
}
