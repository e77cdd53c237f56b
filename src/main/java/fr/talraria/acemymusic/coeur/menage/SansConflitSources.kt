package fr.talraria.acemymusic.coeur.menage

import fr.talraria.acemymusic.coeur.ChampTag

/**
 * Retire des corrections de tags les champs qui contrediraient une autorité
 * locale (valeurs déjà connues, fichier par fichier). Une correction dont plus
 * aucun champ ne reste disparaît, et un constat sans correction restante aussi.
 */
object SansConflitSources {

    /** Types de ménage dont les corrections portent sur les tags. */
    val TYPES_TAGS = setOf(
        TypeMenage.ARTISTES, TypeMenage.FEAT, TypeMenage.MAJUSCULES,
        TypeMenage.LIBRES, TypeMenage.ENCODAGE, TypeMenage.ARTISTE_ALBUM,
        TypeMenage.ANNEE_GENRE, TypeMenage.ANNEE_SUSPECTE,
    )

    /**
     * Blank or whitespace-only values count as absent. Values are compared as trimmed text, so
     * 2001 and " 2001" are equal.
     */
    private fun valeur(v: Any?): String? = v?.toString()?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Vrai si [propose] contredit une valeur de l'autorité locale sur [champ].
     * Un champ absent de l'autorité n'est jamais contredit : la proposition passe.
     */
    fun contredit(champ: ChampTag, propose: Any?, autorite: Map<ChampTag, Any?>?): Boolean {
        // A blank authority value is no reference, so any proposal passes.
        val reference = valeur(autorite?.get(champ)) ?: return false
        // A proposal that empties a field (null or blank) contradicts a non-blank reference.
        return valeur(propose) != reference
    }

    /**
     * Écarte de la correction les champs en conflit avec l'autorité ; la
     * correction disparaît si plus aucun champ ne reste. Les autres corrections
     * passent intactes.
     */
    fun filtrer(c: Correction, autorite: Map<Long, Map<ChampTag, Any?>>): Correction? {
        if (c !is Correction.Tags) return c
        val local = autorite[c.id] ?: return c
        val apres = c.apres.filterKeys { !contredit(it, c.apres[it], local) }
        if (apres.isEmpty()) return null
        if (apres.size == c.apres.size) return c
        // The avant map keeps only the surviving keys, so before and after stay aligned.
        return c.copy(
            avant = c.avant.filterKeys { it in apres },
            apres = apres,
        )
    }

    /**
     * Applique le filtre d'autorité aux constats des types de tags. Les fichiers
     * dont la correction est retirée quittent les ids du constat.
     */
    fun filtrer(
        type: TypeMenage,
        constats: List<Constat>,
        autorite: Map<Long, Map<ChampTag, Any?>>,
    ): List<Constat> {
        // Non-tag types and an empty authority skip filtering entirely.
        if (type !in TYPES_TAGS || autorite.isEmpty()) return constats
        return constats.mapNotNull { constat ->
            if (constat.corrections.isEmpty()) return@mapNotNull constat
            val gardees = constat.corrections.mapNotNull { filtrer(it, autorite) }
            when {
                gardees.isEmpty() -> null
                gardees == constat.corrections -> constat
                else -> {
                    // Example: corrections for ids {1, 2, 3}, with 2 dropped, remove 2 from ids.
                    // An id still held by a kept correction stays.
                    val retirees = constat.corrections.map { it.id }.toSet() -
                        gardees.map { it.id }.toSet()
                    constat.copy(
                        ids = constat.ids - retirees,
                        corrections = gardees,
                    )
                }
            }
        }
    }
}
