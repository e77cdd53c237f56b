package fr.talraria.acemymusic.coeur

/** Planification d'une correction de tags: que ecrire, que reporter, quels identifiants. */
object PlanTags {

    /**
     * Ne planifie que des valeurs valides ([ValeursTags.normaliser]). Les champs
     * **surs** (seulement sur une identification sure) sont ecrits; les autres vont
     * en report. Les identifiants sont ecrits sur surete, sauf s'ils sont deja
     * tous presents. On ne retire jamais un identifiant.
     */
    fun plan(
        actuels: ChampsTags,
        voulues: Map<ChampTag, Any?>,
        identifiants: Identifiants,
        surete: Surete,
        actuelsIds: Identifiants = Identifiants.VIDE,
    ): LotTagsDossier.Plan {
        // Without a sure identification no field is safe, so every valid field that differs goes
        // to the report.
        val champsSurs = if (surete.sure) surete.champs else emptySet()
        val ecritures = mutableMapOf<ChampTag, Any>()
        val reports = mutableListOf<ChampTag>()
        val lignes = mutableListOf<String>()
        voulues.forEach { (champ, brut) ->
            val valeur = runCatching { ValeursTags.normaliser(champ, brut) }.getOrNull()
            // A value equal to the current tag produces no write and no report.
            if (valeur == null || valeur == actuels[champ]) return@forEach
            if (champ in champsSurs) {
                ecritures[champ] = valeur
                lignes += "${champ.libelle} : ${actuels[champ] ?: "—"} → $valeur"
            } else {
                reports += champ
            }
        }
        // On n'ecrit les identifiants que sur une identification sure et s'ils
        // manquent (ou divergent). On ne les retire jamais.
        val ids = if (!surete.sure) emptyMap() else
            identifiants.valeurs.filter { actuelsIds.tous(it.key) != it.value }
        if (ids.isNotEmpty()) {
            // Only the names of the identifiers are listed, never their values.
            lignes += "Identifiants MusicBrainz : ${ids.keys.joinToString(", ") { it.libelle }}"
        }
        return LotTagsDossier.Plan(ecritures, ids, reports, lignes)
    }

    fun plan(
        actuels: ChampsTags,
        t: TagsConnus,
        surete: Surete,
        actuelsIds: Identifiants = Identifiants.VIDE,
    ): LotTagsDossier.Plan = plan(actuels, t.champs(), t.ids(), surete, actuelsIds)
}
