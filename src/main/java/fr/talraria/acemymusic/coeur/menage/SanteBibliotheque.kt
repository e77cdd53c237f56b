package fr.talraria.acemymusic.coeur.menage

/**
 * Lance tous les détecteurs sur une bibliothèque et bâtit le bilan.
 */
object SanteBibliotheque {

    /** Les détecteurs par type, dans un ordre fixe (valeurs paramétrées). */
    fun detecteurs(
        maintenantS: Long,
        identifications: Map<Long, Pair<String, String>> = emptyMap(),
        cible: String? = null,
        durees: Durees = Durees(emptyMap()),
    ): Map<TypeMenage, Detecteur> = linkedMapOf(
        TypeMenage.ARTISTES to VariantesArtiste,
        TypeMenage.FEAT to FeatMalPlace,
        TypeMenage.MAJUSCULES to Majuscules,
        TypeMenage.LIBRES to LibresDeDroitsMenage,
        TypeMenage.ENCODAGE to Encodage,
        TypeMenage.ARTISTE_ALBUM to AlbumArtisteAbsent,
        TypeMenage.ANNEE_GENRE to AnneeGenre,
        TypeMenage.ANNEE_SUSPECTE to AnneeSuspecte(maintenantS),
        TypeMenage.POCHETTES to PochetteAbsente,
        TypeMenage.DOUBLONS to DoublonsFichiers,
        TypeMenage.NOMS to NomsNonConformes(identifications, cible),
        TypeMenage.DUREES to durees,
        TypeMenage.SUSPECTS to Suspects,
        TypeMenage.DEBIT_FAIBLE to DebitFaible,
        TypeMenage.MIGRATION to MigrationRangee(identifications),
        TypeMenage.PEU_ECOUTES to PeuEcoutes(maintenantS),
    )

    /**
     * Constats par type et nombre de fichiers analysés. Le compte de doublons
     * est calculé une fois, à la demande, par AnalyseDoublons.
     */
    data class Bilan(
        val constats: Map<TypeMenage, List<Constat>>,
        val fichiers: Int,
    ) {
        fun de(t: TypeMenage): List<Constat> = constats[t].orEmpty()

        // DOUBLONS reports the count from AnalyseDoublons, not the number of constats.
        fun nombre(t: TypeMenage): Int =
            if (t == TypeMenage.DOUBLONS) doublonsEnTrop else de(t).size

        fun corrigeables(t: TypeMenage): Int = de(t).count { it.corrections.isNotEmpty() }

        // Lazy, so AnalyseDoublons runs at most once per Bilan, on the first request.
        private val doublonsEnTrop: Int by lazy { AnalyseDoublons(de(TypeMenage.DOUBLONS)).nombre }

        /** Fichiers en cause dans la note (les informatifs se regardent, ils ne pèsent pas). */
        val enCause: Set<Long> by lazy {
            // A file named by several constats counts once, so the note is per file. Example: 199
            // files with 1 in question give 198 * 100 / 199 = 99, since integer division
            // truncates.
            constats.filterKeys { it.dansLaNote }.values.flatten()
                .flatMap { it.ids }.toSet()
        }

        /** Nombre de constats des types affichés sur la carte, hors PEU_ECOUTES. */
        val problemes: Int
            get() = constats.filterKeys { it != TypeMenage.PEU_ECOUTES && it.carte }.values.sumOf { it.size }

        /** Pourcentage de fichiers hors de cause (100 pour une bibliothèque vide). */
        val note: Int
            get() = if (fichiers == 0) 100
            else ((fichiers - enCause.size) * 100 / fichiers).coerceIn(0, 100)
    }

    /**
     * Every detector sees the full list. Because mapValues keeps insertion order, the keys follow
     * the order of detecteurs.
     */
    fun calculer(
        fiches: List<FicheMenage>,
        maintenantS: Long,
        identifications: Map<Long, Pair<String, String>> = emptyMap(),
        cible: String? = null,
        durees: Durees = Durees(emptyMap()),
    ): Bilan = Bilan(
        constats = detecteurs(maintenantS, identifications, cible, durees)
            .mapValues { (_, d) -> d.detecter(fiches) },
        fichiers = fiches.size,
    )

    /** Corrections dédupliquées par classe et id. */
    fun corrections(constats: List<Constat>): List<Correction> =
        constats.flatMap { it.corrections }
            .distinctBy { it::class to it.id }
}
