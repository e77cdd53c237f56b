package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.ChampTag

/** Champs de tag au texte mal décodé (mojibake), avec leur réparation. */
object Encodage : Detecteur {
    /** Champs de tag examinés. */
    private val CHAMPS = listOf(
        ChampTag.ARTISTE, ChampTag.TITRE, ChampTag.ALBUM, ChampTag.ARTISTE_ALBUM, ChampTag.GENRE,
    )

    /**
     * Only String values are checked, so other field values never produce a finding.
     */
    override fun detecter(fiches: List<FicheMenage>): List<Constat> = fiches.mapNotNull { f ->
        val encodes = CHAMPS.filter { c -> (valeur(f, c) as? String)?.let { ReglesCommunes.encodageCasse(it) } == true }
        // Aucun champ touché : pas de constat.
        if (encodes.isEmpty()) null else Constat(
            type = TypeMenage.ENCODAGE,
            titre = f.fiche.titre.ifBlank { f.fiche.nom },
            detail = encodes.joinToString(" · ") { c ->
                val casse = valeur(f, c) as String
                // A field that cannot be repaired is shown with "?" but left out of the
                // correction.
                val propre = ReglesCommunes.reparerEncodage(casse)
                "$casse → ${propre ?: "?"}"
            },
            ids = listOf(f.id),
            corrections = buildList {
                // Tous les champs réparés d'un même fichier : une seule correction.
                val proprete = encodes.mapNotNull { c -> ReglesCommunes.reparerEncodage(valeur(f, c) as String)?.let { c to it } }
                // Requires writable tags and at least one repaired field.
                if (f.tagsEcrivables && proprete.isNotEmpty()) tags(f, proprete.toMap())?.let { add(it) }
            },
        )
    }
}
