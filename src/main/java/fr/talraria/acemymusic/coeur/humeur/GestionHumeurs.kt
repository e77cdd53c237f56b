package fr.talraria.acemymusic.coeur.humeur

import fr.talraria.acemymusic.coeur.HumeurMix

/** Logique pure (sans Android) des humeurs : CRUD immuable + copie d'ambiance. */
object GestionHumeurs {

    const val COMME_LA_DERNIERE_FOIS = "Comme la dernière fois"
    const val NOM_MAX = 40

    /**
     * Livrées come first, so a lookup by id matches a livrée before any perso.
     */
    fun toutes(e: EtatHumeurs): List<Humeur> = HumeursLivrees.TOUTES + e.perso

    fun parId(e: EtatHumeurs, id: String?): Humeur? =
        if (id == null) null else toutes(e).firstOrNull { it.id == id }

    /** L'humeur ouverte par défaut : la dernière choisie si retrouvée dans le
     *  catalogue, sinon la première non masquée, puis la première. */
    fun derniere(e: EtatHumeurs): Humeur? =
        parId(e, e.derniere)
            ?: visibles(e).firstOrNull()
            ?: toutes(e).firstOrNull()

    /** Humeurs affichées dans la liste (hors écartées via « Ôter de la liste »). */
    fun visibles(e: EtatHumeurs): List<Humeur> =
        toutes(e).filter { it.id !in e.masquees }

    /** Cacher (toute humeur) ou réafficher dans la liste, sans toucher aux autres. */
    fun masquer(e: EtatHumeurs, id: String, masquer: Boolean): EtatHumeurs =
        e.copy(masquees = if (masquer) e.masquees + id else e.masquees - id)

    /** Crée une copie personnalisable d'une humeur quelconque (y compris une livrée) :
     *  critères/ordre identiques, hors compilation, rattachée à l'id de la source. */
    fun dupliquer(e: EtatHumeurs, source: Humeur, nom: String? = null): Pair<EtatHumeurs, Humeur> {
        val copie = source.copy(
            id = idLibre(e),
            nom = (nom ?: "Copie de ${source.nom}").take(NOM_MAX),
            livree = false,
            copieDe = source.id,
        )
        return e.copy(perso = e.perso + copie) to copie
    }

    /** Renomme. Inopérant si l'id n'existe pas ou si le nom est vide (pas d'humeur muette). */
    fun renommer(e: EtatHumeurs, id: String, nom: String): EtatHumeurs {
        if (nom.isBlank()) return e
        // Only perso entries are renamed. The name is trimmed, then cut to NOM_MAX characters.
        return e.copy(perso = e.perso.map { h -> if (h.id == id) h.copy(nom = nom.trim().take(NOM_MAX)) else h })
    }

    /** Remplace la définition d'une humeur perso par `h` (hors compilation).
     *  Inopérant si l'id n'existe pas. Les livrées ne sont pas modifiables. */
    fun modifier(e: EtatHumeurs, h: Humeur): EtatHumeurs {
        // Unknown ids and livrée ids leave the state unchanged, since only perso entries are
        // replaced.
        if (e.perso.none { it.id == h.id }) return e
        return e.copy(perso = e.perso.map { if (it.id == h.id) h.copy(livree = false) else it })
    }

    /** Supprime une perso. Les livrées ne sont jamais retirées (préférences écartables via
     *  `masquer`). Nettoie le marqueur `derniere`. */
    fun supprimer(e: EtatHumeurs, id: String): EtatHumeurs = e.copy(
        perso = e.perso.filterNot { it.id == id },
        derniere = if (e.derniere == id) null else e.derniere,
        masquees = e.masquees - id,
    )

    /** Mémorise l'humeur jouée comme « comme la dernière fois ». */
    fun choisir(e: EtatHumeurs, id: String): EtatHumeurs = e.copy(derniere = id)

    /** Premier id libre « perso-N » (jamais réutilisé tant qu'une perso l'occupe). */
    private fun idLibre(e: EtatHumeurs): String {
        // Starts at the perso count plus one and skips any id already taken, livrées included, so
        // a new id never shadows an existing one. With perso-1 and perso-3 present, n starts at 3,
        // which is taken, so the result is perso-4.
        var n = e.perso.size + 1
        while (toutes(e).any { it.id == "perso-$n" }) n++
        return "perso-$n"
    }

    // === Mutations de critères ===
    // Pures et immuables.

    fun avecAmbiance(h: Humeur, a: HumeurMix?): Humeur =
        h.copy(criteres = h.criteres.copy(ambiance = a))

    fun avecDecennie(h: Humeur, d: Int, oui: Boolean): Humeur {
        val c = h.criteres
        val decennies = if (oui) c.decennies + d else c.decennies - d
        // distinct keeps a decade from being listed twice, so removing one occurrence removes it
        // entirely. The list stays ascending: [1990, 1970] plus 1980 gives [1970, 1980, 1990].
        return h.copy(criteres = c.copy(decennies = decennies.distinct().sorted()))
    }

    fun avecAjoutes(h: Humeur, jours: Int?): Humeur =
        h.copy(criteres = h.criteres.copy(ajoutesDepuisJours = jours))

    fun avecAimes(h: Humeur, oui: Boolean): Humeur =
        h.copy(criteres = h.criteres.copy(aimesSeulement = oui))

    fun avecTempo(h: Humeur, min: Double?, max: Double?): Humeur =
        h.copy(criteres = h.criteres.copy(bpmMin = min, bpmMax = max))

    fun avecOrdre(h: Humeur, o: OrdreHumeur): Humeur = h.copy(ordre = o)
}
