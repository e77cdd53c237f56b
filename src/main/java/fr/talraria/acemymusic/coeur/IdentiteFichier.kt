package fr.talraria.acemymusic.coeur

/**
 * Couple artiste/titre d'un morceau, tiré de ses tags, de son titre ou de son nom de
 * fichier, avec la provenance du couple.
 */
data class IdentiteFichier(val artiste: String, val titre: String, val source: SourceIdentite) {
    companion object {
        const val VERSION = 4

        /**
         * Drops a final extension of 2 to 5 letters or digits, so "song.mp3" becomes "song". A
         * one-character suffix such as ".a" is kept.
         */
        private val EXTENSION = Regex("\\.[A-Za-z0-9]{2,5}$")
        /** Noms d'artiste qui désignent une chaîne ou un label (Vevo, « - Topic », « Records »…). */
        private val CHAINE = Regex(
            "(vevo$|[-–—]\\s*topic$|\\b(records|recordings|music|musique|official|officiel|officielle|tv|channel|label|entertainment|productions?|prod)$)",
            RegexOption.IGNORE_CASE,
        )

        /** Artiste des tags nettoyé ; vide pour les valeurs inconnues
         *  (« <unknown> », « unknown », « inconnu »). */
        fun artisteEtiquette(a: String): String {
            val t = Nettoyage.texte(a)
            // The unknown markers are compared without regard to case, so "UNKNOWN" also yields an
            // empty artist.
            if (t.isEmpty() || t.equals("<unknown>", true) || t.equals("unknown", true)
                || t.equals("inconnu", true)
            ) return ""
            return NettoyageFichiers.artiste(t)
        }

        /** L'artiste ressemble à une chaîne de label/diffusion (et non à un groupe humain). */
        fun estChaine(a: String): Boolean = CHAINE.containsMatchIn(Nettoyage.texte(a))

        /** Deux formes du même artiste probables (un nom contient l'autre). */
        fun memeArtiste(a: String, b: String): Boolean {
            val x = Recherche.normaliser(a); val y = Recherche.normaliser(b)
            if (x.isEmpty() || y.isEmpty()) return false
            // Padding with spaces makes containment match whole words only. "daft punk" and "punk"
            // match, but "abba" and "ab" do not.
            return x == y || " $x ".contains(" $y ") || " $y ".contains(" $x ")
        }

        /** Le titre des métadonnées n'est que le nom du fichier sans son extension. */
        fun titreEstLeNom(m: Morceau): Boolean {
            // A blank file name never matches, so an empty name cannot discard the tag title.
            if (m.nom.isBlank()) return false
            val base = Nettoyage.texte(EXTENSION.replace(m.nom, ""))
            return base.isNotEmpty() && Nettoyage.texte(m.titre) == base
        }

        /** « Artiste - Titre » lu dans un nom puis nettoyé ; null si une des deux parts est vide. */
        private fun depuisNom(nom: String): Pair<String, String>? {
            val (a, t) = RangementMusique.analyserNom(nom) ?: return null
            val (na, nt) = NettoyageCommun.nettoyer(a, t, "") ?: return null
            return if (na.isNotBlank() && nt.isNotBlank()) na to nt else null
        }

        /** Lit « Artiste - Titre » dans un titre seul. */
        private fun decoupe(titre: String): Pair<String, String>? = RangementMusique.analyserNom(titre)

        /** Vrai une fois le chemin libre de droits coupé après une erreur. */
        @Volatile private var libresHorsService = false

        /**
         * Chemin libre de droits. Une erreur, hors manque de ressources de la machine
         * virtuelle, coupe ce chemin pour le reste de la session.
         */
        private fun libre(m: Morceau): IdentiteFichier? {
            // @Volatile lets a cut made on one thread be seen by the others.
            if (libresHorsService) return null
            return try {
                val n = LibresDeDroits.nettoyer(
                    LibresDeDroits.Tags(m.titre, m.artiste, album = m.album),
                    m.nom,
                )
                if (n.libre && n.titre.isNotEmpty()) IdentiteFichier(n.artiste, n.titre, SourceIdentite.LIBRE_DE_DROITS)
                else null
            } catch (erreur: Throwable) {
                // Les erreurs de la machine virtuelle (hors débordement de pile) remontent ;
                // les autres coupent le chemin.
                if (erreur is VirtualMachineError && erreur !is StackOverflowError) throw erreur
                // The flag is never reset, so one failure sends every later call straight to the
                // tag and file-name paths for the rest of the session.
                libresHorsService = true
                System.err.println("IdentiteFichier : détection des titres libres de droits coupée : $erreur")
                null
            }
        }

        /** Identifie artiste et titre d'un morceau, en notant la provenance du couple. */
        fun de(m: Morceau): IdentiteFichier {
            // The royalty-free result takes priority over every tag-based rule below.
            libre(m)?.let { return it }
            val art = artisteEtiquette(m.artiste)
            // Un titre qui n'est que le nom du fichier ne compte pas.
            val ti = if (titreEstLeNom(m)) "" else Nettoyage.texte(m.titre)

            return when {
                art.isNotEmpty() && ti.isNotEmpty() -> {
                    val structure = decoupe(ti)
                    when {
                        // Le titre répète l'artiste des tags en tête.
                        structure != null && memeArtiste(structure.first, art) ->
                            IdentiteFichier(art, structure.second, SourceIdentite.ETIQUETTES_ARTISTE_REPETE)
                        // L'artiste des tags est une chaîne : le titre porte le couple.
                        structure != null && estChaine(m.artiste) ->
                            IdentiteFichier(structure.first, structure.second, SourceIdentite.TITRE_ARTISTE_TITRE)
                        else -> {
                            val propre = NettoyageFichiers.titre(ti, art)
                            // If cleaning leaves nothing, the raw title is kept so the title is
                            // never emptied here.
                            IdentiteFichier(art, propre.ifEmpty { ti }, SourceIdentite.ETIQUETTES)
                        }
                    }
                }
                // Pas d'artiste : couple lu dans le titre, puis dans le nom du fichier.
                ti.isNotEmpty() -> {
                    val structure = decoupe(ti)
                    if (structure != null) IdentiteFichier(structure.first, structure.second, SourceIdentite.TITRE_SEUL_DECOUPE)
                    else depuisNom(m.nom)?.let { (a, t) -> IdentiteFichier(a, t, SourceIdentite.NOM_FICHIER) }
                        ?: IdentiteFichier("", NettoyageFichiers.titre(ti).ifEmpty { ti }, SourceIdentite.TITRE_SANS_ARTISTE)
                }
                else -> {
                    // Pas de titre : couple lu dans le nom du fichier, à défaut dans le titre brut.
                    val latent = depuisNom(m.nom) ?: depuisNom(m.titre)
                    when {
                        art.isNotEmpty() && latent != null && memeArtiste(latent.first, art) ->
                            IdentiteFichier(art, latent.second, SourceIdentite.ARTISTE_ET_NOM)
                        art.isNotEmpty() && latent != null && estChaine(m.artiste) ->
                            IdentiteFichier(latent.first, latent.second, SourceIdentite.NOM_FICHIER)
                        art.isNotEmpty() -> {
                            // Titre pris dans le nom du fichier (ou le titre brut), sans extension.
                            val nom = m.nom.ifBlank { m.titre }
                            // For example, "intro.flac" gives the title "intro". A blank name
                            // falls back to the raw title.
                            IdentiteFichier(art, Nettoyage.texte(EXTENSION.replace(nom, "")), SourceIdentite.ARTISTE_ET_NOM)
                        }
                        latent != null -> IdentiteFichier(latent.first, latent.second, SourceIdentite.NOM_FICHIER)
                        else -> {
                            // Dernier recours : titre tiré du nom nettoyé s'il n'a pas d'artiste,
                            // sinon du titre brut ou du nom sans extension.
                            val propre = NettoyageFichiers.nom(m.nom)?.takeIf { it.first.isEmpty() }?.second
                                ?: Nettoyage.texte(m.titre.ifBlank { EXTENSION.replace(m.nom, "") })
                            IdentiteFichier("", propre, SourceIdentite.NOM_SANS_ARTISTE)
                        }
                    }
                }
            }
        }
    }
}
