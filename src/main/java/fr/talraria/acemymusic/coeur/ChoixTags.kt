package fr.talraria.acemymusic.coeur

/**
 * Construction, en mémoire, des tags qui seront écrits dans le fichier d'une chanson. C'est ici qu'on
 * traite le cas où l'on ne change qu'un ou deux tags (p. ex. le titre) sans devoir repasser tout le reste.
 *
 * Partir des tags **actuels** du fichier ([actuels]) et n'appliquer que les corrections choisies
 * ([choix]) garantit que **rien d'autre n'est touché** : les champs non choisis restent identiques.
 */
data class ChoixTags(
    /** Les tags tels que le fichier les a aujourd'hui — la « base » à ne pas perdre. */
    val actuels: ChampsTags,
    /** Tags que le format sait écrire ; un champ hors de cet ensemble ne peut être pris ([prendre]).
     *  Par défaut : tous. */
    val ecrivables: Set<ChampTag> = ChampTag.entries.toSet(),
    /** Corrections acceptées, par champ. Absent = on garde la valeur actuelle. */
    val choix: Map<ChampTag, ValeurChoisie> = emptyMap(),
    /** Pochette acceptée : URL de la donnée retenue. Null = on garde la pochette du fichier. */
    val pochetteUrl: String? = null,
    /** URL de **secours** de la pochette, essayée après [pochetteUrl]. */
    val pochetteSecours: String? = null,
    /** Plafond d'années admis, passé à [AnneeOriginale.appliquee]. */
    val anneeMax: Int? = null,
) {
    /**
     * Vrai si l'année proposée par [p] doit être validée à part plutôt que prise d'office
     * (décision de [AnneeOriginale]).
     */
    fun anneeAValider(p: PropositionTags): Boolean =
        AnneeOriginale.appliquee(actuels.annee, p.champs.annee, p.anneeSure, anneeMax).aValider

    /** Prend le champ [c] tel que proposé par [p]. Sans effet si [c] n'est pas écrivable ou si [p]
     *  ne propose rien pour lui. */
    fun prendre(c: ChampTag, p: PropositionTags): ChoixTags {
        // This check comes first, so even an explicit erase is ignored for a field the format
        // can't write.
        if (c !in ecrivables) return this
        // The erase is tested before the lookup below, where a null value means "keep the current
        // one" rather than "clear".
        if (c in p.effacer) {
            // Effacement explicite : null est ici un vrai choix, tracé sur la proposition.
            return copy(choix = choix + (c to ValeurChoisie(null, p.id)))
        }
        val value = p.champs[c] ?: return this // rien proposé → on garde tel quel
        return copy(choix = choix + (c to ValeurChoisie(value, p.id)))
    }

    /**
     * Prend **tout** ce que propose [p] (champs + pochette), avec chaque champ tracé sur [p].
     * **Une exception** : l'année quand elle est à valider à part ([anneeAValider]).
     *
     * [avecPochette] : `false` pour ne prendre que les champs, sans l'image.
     */
    fun prendreTout(p: PropositionTags, avecPochette: Boolean = true): ChoixTags {
        var c = this
        for (ch in ChampTag.entries) {
            // The year test reads `actuels`, which `prendre` never changes, so calling it on
            // `this` inside the loop gives the same answer as on `c`.
            if (ch == ChampTag.ANNEE && anneeAValider(p)) continue
            c = c.prendre(ch, p)
        }
        // The image is taken only if the proposal has one. Its fallback is replaced along with it,
        // even when the proposal's fallback is null.
        return if (avecPochette && p.pochetteUrl != null)
            c.copy(pochetteUrl = p.pochetteUrl, pochetteSecours = p.pochetteSecours)
        else c
    }

    /**
     * Saisie libre — la valeur saisie, normalisée, est tracée avec une origine `null`
     * (« saisie manuelle ») et devient un vrai choix que « garder l'actuel » peut défaire.
     */
    fun saisir(c: ChampTag, texte: String): ChoixTags {
        if (c !in ecrivables) return this
        // Unlike in `reconnu`, a normalisation failure here propagates to the caller.
        return copy(choix = choix + (c to ValeurChoisie(ValeursTags.normaliser(c, texte), null)))
    }

    /**
     * Applique une **reconnaissance audio** : artiste et titre (et éventuellement album et année),
     * posés comme des choix tracés sur [origine]. Chaque valeur est normalisée
     * ([ValeursTags.normaliser]) ; une valeur vide, non écrivable ou dont la normalisation échoue est
     * ignorée. [album] et [annee] ne comblent qu'un champ encore vide dans le fichier.
     */
    fun reconnu(
        artiste: String?,
        titre: String?,
        album: String? = null,
        annee: Int? = null,
        origine: String? = null,
    ): ChoixTags {
        var c = this
        // Each call rebuilds `c` from its latest value, so the choices pile up one after another.
        fun mettre(champ: ChampTag, texte: String?, siVide: Boolean = false) {
            // `siVide` checks the file's current value, not earlier choices, so a field the file
            // already fills is never overwritten here.
            if (texte.isNullOrBlank() || champ !in ecrivables || (siVide && actuels.get(champ) != null)) return
            // A normalisation that throws or returns null drops only this field; the other fields
            // are still applied.
            val valeur = runCatching { ValeursTags.normaliser(champ, texte) }.getOrNull() ?: return
            c = c.copy(choix = c.choix + (champ to ValeurChoisie(valeur, origine)))
        }
        mettre(ChampTag.ARTISTE, artiste)
        mettre(ChampTag.TITRE, titre)
        // Album et année : on ne comble que les champs encore vides.
        mettre(ChampTag.ALBUM, album, siVide = true)
        // The year goes through the same text normalisation as the other fields, e.g. 1987 becomes
        // "1987".
        mettre(ChampTag.ANNEE, annee?.toString(), siVide = true)
        return c
    }

    /** Retire le choix sur [c] : le champ repasse sur la valeur actuelle du fichier. */
    fun garder(c: ChampTag): ChoixTags = copy(choix = choix - c)

    /**
     * Pochette retenue : [url] et son **secours** [secours] — cf. [pochettesAEssayer]. [url] nul = on
     * garde la pochette du fichier (le secours est alors ignoré). Seules les URL sûres passent.
     */
    fun choisirPochette(url: String?, secours: String? = null): ChoixTags =
        copy(pochetteUrl = url?.pochetteSure(), pochetteSecours = if (url != null) secours?.pochetteSure() else null)

    /**
     * L'URL de pochette si elle est sûre : https absolue ([urlHttpsSure]), ou à défaut conforme à
     * [POCHETTE_GARDEE] une fois nettoyée ; sinon `null`.
     */
    private fun String.pochetteSure(): String? {
        // The https form is tried first; the pattern is matched only against the trimmed text.
        val sure = urlHttpsSure(this) ?: trim().takeIf { POCHETTE_GARDEE.matches(it) }
        return sure
    }

    /** Les sources de pochette à **essayer**, dans l'ordre, sans doublon : [pochetteUrl] puis
     *  [pochetteSecours]. */
    val pochettesAEssayer: List<String> get() = listOfNotNull(pochetteUrl, pochetteSecours).distinct()

    /** Valeur retenue pour [c] (le choix s'il y en a un, sinon l'actuelle). */
    fun valeur(c: ChampTag): Any? = if (c in choix) choix.getValue(c).valeur else actuels.get(c)

    /** D'où vient la valeur retenue pour [c] : l'id de la recommandation, ou `null` si c'est une
     *  saisie manuelle ou l'actuelle encore conservée. */
    fun origine(c: ChampTag): String? = choix[c]?.origine

    /** Vrai si la valeur retenue pour [c] diffère de celle du fichier — donc à écrire. */
    fun modifie(c: ChampTag): Boolean = valeur(c) != actuels.get(c)

    /** Le résultat **complet** : pour chaque champ, la valeur retenue ([valeur]). */
    fun resultat(): ChampsTags = ChampTag.entries.fold(ChampsTags()) { acc, c -> acc.avec(c, valeur(c)) }

    /** Les seules valeurs **voulues** : celles des champs écrivables par ce format ([ecrivables]). */
    fun voulus(): Map<ChampTag, Any?> =
        ChampTag.entries.filter { it in ecrivables }.associateWith { valeur(it) }
}
