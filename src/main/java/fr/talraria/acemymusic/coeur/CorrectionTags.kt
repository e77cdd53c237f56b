package fr.talraria.acemymusic.coeur

/**
 * Matches a content URI whose authority ends in ".images", with path "p/connue-" plus 16 lowercase
 * hex digits and an optional numeric "?v=" query; anything else fails.
 */
internal val POCHETTE_GARDEE = Regex("^content://[A-Za-z0-9._]+\\.images/p/connue-[0-9a-f]{16}(\\?v=[0-9]+)?$")

/** L'honnêteté d'une écriture : voici ce qui sera écrit, et pourquoi c'est fiable, avant d'y toucher. */
object CorrectionTags {
    const val JOURNAL_MAX = 20

    /** Ce que les valeurs voulues changent, face à ce que le fichier porte.
     *  Une valeur identique (ou identique après normalisation) n'est pas un changement.
     */
    fun changements(actuels: ChampsTags, voulus: Map<ChampTag, Any?>): List<ChangementTag> {
        // Walks the enum order rather than the map order, so changes always come out in field
        // order. A key mapped to null is kept; fields absent from the map are left alone.
        val retenus = ChampTag.entries.filter { it in voulus }
        val resultat = ArrayList<ChangementTag>()
        for (champ in retenus) {
            // Normalised first, so an equivalent spelling of the current value produces no change.
            val nouvelle = ValeursTags.normaliser(champ, voulus[champ])
            val avant = actuels[champ]
            if (nouvelle != avant) {
                resultat.add(ChangementTag(champ, avant, nouvelle))
            }
        }
        return resultat
    }

    /** Même chose, mais les champs sont désignés par leur clé.
     *  Une clé inconnue lève une erreur.
     */
    @Throws(ErreurTags::class)
    fun changementsParCle(actuels: ChampsTags, voulus: Map<String, Any?>): List<ChangementTag> =
        changements(actuels, voulus.mapKeys { (cle, _) -> ChampTag.depuisCle(cle) })

    /** Le récapitulatif honnête de ce qui sera écrit. */
    fun apercu(
        actuels: ChampsTags,
        voulus: Map<ChampTag, Any?>,
        surete: Surete,
        pochette: Boolean = false,
        nomActuel: String? = null,
        renommer: Boolean = false,
        option: Boolean = false,
        dansBibliotheque: Boolean = false,
    ): ApercuTags {
        val changements = changements(actuels, voulus)
        // Only fields that actually change can be refused, plus "Pochette" when a cover is
        // requested but not allowed.
        val refuses = changements
            .filter { it.champ !in surete.champs }
            .map { it.libelle } + if (pochette && !surete.pochette) listOf("Pochette") else emptyList()
        var apres = actuels
        for (change in changements) {
            apres = apres.avec(change.champ, change.apres)
        }

        val nomFuturs = when {
            renommer && nomActuel != null -> nomPropose(nomActuel, apres, option, dansBibliotheque)
            else -> null
        }
        // Null when no rename was asked, no current name is known, nothing is proposed, or the
        // proposal equals the current name.
        val nomNouveau = if (nomFuturs != null && nomFuturs != nomActuel) nomFuturs else null

        return ApercuTags(
            changements,
            pochette,
            actuels,
            apres,
            surete,
            refuses,
            nomActuel,
            nomNouveau,
        )
    }

    /** Le nom de fichier que ces tags proposent, selon la destination du fichier. */
    fun nomPropose(
        nomActuel: String,
        champs: ChampsTags,
        option: Boolean = false,
        dansBibliotheque: Boolean = false,
    ): String? = RangementLot.nomSelonPlace(champs, nomActuel, option, dansBibliotheque)

    /** Contrôle dur avant écriture.
     *
     *  Lève une [ErreurTags] si la pochette fournie est invalide, si les valeurs
     *  ne sont pas sûres, si un champ demandé est refusé, ou s'il n'y a rien
     *  à écrire ni à renommer.
     */
    @Throws(ErreurTags::class)
    fun verifierEcriture(a: ApercuTags, pochette: ByteArray? = null) {
        // Checked before anything else, so an invalid cover is reported even when other checks
        // would also fail.
        pochette?.let { ValeursTags.verifierPochette(it) }
        if (!a.surete.sure) {
            throw ErreurTags(a.surete.raison)
        }
        if (a.refuses.isNotEmpty()) {
            throw ErreurTags("non modifiable ici : ${a.refuses.joinToString(", ")}")
        }
        // A cover or a rename on its own is enough to count as something to write.
        if (a.changements.isEmpty() && pochette == null && a.nomNouveau == null) {
            throw ErreurTags("rien à écrire : les tags sont déjà ceux-là")
        }
    }

    /** Vérifie que le fichier relu porte bien les valeurs écrites, et le dit sinon.
     *
     *  Pour la piste et le disque, un numéro relu sous sa forme texte est accepté.
     */
    @Throws(ErreurTags::class)
    fun controleRelecture(ecrits: Map<ChampTag, Any?>, relus: ChampsTags) {
        for ((champ, valeur) in ecrits) {
            val relu = relus[champ]
            if (relu == valeur) continue
            // Accepts a track or disc number that is reread in its text form.
            if (champ in setOf(ChampTag.PISTE, ChampTag.DISQUE) && valeur != null && relu == ValeursTags.texteNumero(valeur)) continue
            throw ErreurTags("contrôle : « ${champ.libelle} » relu ${repr(relu)} au lieu de ${repr(valeur)} ; fichier inchangé")
        }
    }

    // Null prints as "None" and strings are quoted, so a reread "3" and a written 3 stay
    // distinguishable.
    private fun repr(v: Any?): String = when (v) {
        null -> "None"
        is String -> "'$v'"
        else -> v.toString()
    }
}
