package fr.talraria.acemymusic.coeur

import java.text.Normalizer

/**
 * Décide si un morceau trouvé correspond réellement à la piste qu'on cherchait : ressemblance
 * des titres, artistes crédités et durée.
 */
object RessemblanceTitre {
    /** Seuil de ressemblance exigé quand aucun autre artiste n'est annoncé. */
    const val SEUIL = 0.75

    /** Écart de durée toléré pour considérer deux durées comme cohérentes. */
    const val DUREE_TOLERANCE_MS = 3_000L

    // Mots de version ou d'habillage (remix, live, clip…) qui ne portent pas le titre.
    val BRUIT: Set<String> = "remix remixe remixed mix edit radio version live extended original acoustic acoustique official officiel officielle video clip audio lyrics lyric paroles hd hq 4k remastered remaster feat ft featuring explicit clean single music musique visualizer visualiser mp3"
        .split(' ')
        .toSet()

    fun mots(texte: String): List<String> {
        val sansAccents = MARQUES.replace(texte.let { Normalizer.normalize(it, Normalizer.Form.NFKD) }
            .lowercase(), "")
            .replace("", "")
            .replace("", "")
        // Un « feat. quelqu'un » jusqu'à la fin de la balise est un invité, pas le titre : sinon
        // les mots apportés par l'invité feraient baisser la note.
        val sansInvite = FEAT.replace(sansAccents, " ")
        return NON_MOT.replace(sansInvite, " ").split(' ').filter { it.length >= 2 }
    }

    /** Les mots portant le titre : sans ceux à retirer (si tout y passe, on garde la liste
     *  entière), sans les mots de [BRUIT] ni les nombres seuls, sauf ceux à garder. Si rien ne
     *  reste, on garde les candidats. */
    internal fun utiles(liste: List<String>, retirer: Set<String>, garder: Set<String>): List<String> {
        val restants = liste.filter { it !in retirer }
        val candidats = restants.ifEmpty { liste }
        return candidats.filter { it in garder || (it !in BRUIT && it.any { c -> !c.isDigit() }) }
            .ifEmpty { candidats }
            .distinct()
    }

    private fun distance(source: String, cible: String, borne: Int): Int {
        if (kotlin.math.abs(source.length - cible.length) > borne) return borne + 1
        var precedente = IntArray(cible.length + 1) { it }
        for (i in 1..source.length) {
            val courante = IntArray(cible.length + 1)
            courante[0] = i
            for (j in 1..cible.length) {
                courante[j] = minOf(
                    precedente[j] + 1,
                    courante[j - 1] + 1,
                    precedente[j - 1] + if (source[i - 1] == cible[j - 1]) 0 else 1,
                )
            }
            precedente = courante
        }
        return precedente[cible.length]
    }

    /** Égalité à la faute de frappe près : aucune tolérance sous 5 lettres, une faute dès 5,
     *  deux dès 8. */
    fun motProche(mot1: String, mot2: String): Boolean {
        if (mot1 == mot2) return true
        val longueur = minOf(mot1.length, mot2.length)
        val borne = when {
            longueur >= 8 -> 2
            longueur >= 5 -> 1
            else -> 0
        }
        return borne > 0 && distance(mot1, mot2, borne) <= borne
    }

    /** Ressemblance des mots communs (0..1), chaque mot n'étant compté qu'une fois. */
    fun ressemblance(mots1: List<String>, mots2: List<String>): Double {
        if (mots1.isEmpty() || mots2.isEmpty()) return 0.0
        val restants = mots2.toMutableList()
        val communs = mots1.count { mot ->
            restants.indexOfFirst { motProche(mot, it) }.takeIf { it >= 0 }?.also { restants.removeAt(it) } != null
        }
        return communs.toDouble() / maxOf(mots1.size, mots2.size)
    }

    /** Meilleure ressemblance entre le titre cherché et le titre trouvé, ou à défaut son nom
     *  (entier, puis la partie après « - »), les mots des artistes étant retirés du nom. */
    fun ressemblance(artiste: String, titre: String, fArtiste: String, fTitre: String, fNom: String): Double {
        val garder = mots(titre).toSet()
        var note = if (fTitre.isNotBlank())
            ressemblance(utiles(mots(titre), emptySet(), garder), utiles(mots(fTitre), emptySet(), garder))
        else 0.0
        val nom = fNom.replace(EXTENSION, "")
        if (nom.isNotBlank()) {
            val retirer = (mots(artiste) + mots(fArtiste)).toSet()
            note = maxOf(note, ressemblance(utiles(mots(titre), retirer, garder), utiles(mots(nom), retirer, garder)))
            if (nom.contains(" - ")) {
                note = maxOf(
                    note,
                    ressemblance(
                        utiles(mots(titre), retirer, garder),
                        utiles(mots(nom.substringAfter(" - ")), retirer, garder),
                    ),
                )
            }
        }
        return note
    }

    private val EXTENSION = Regex("")

    private val MARQUES = Regex("")
    private val NON_MOT = Regex("")
    private val SEP_INVITE = Regex(
        "[\\s(\\[]+(?:feat|ft|featuring)\\b\\.?\\s*",
        RegexOption.IGNORE_CASE,
    )
    // Balise « (X remix) » : X est un invité de remix, au même titre que « feat. ».
    internal val REMIXEUR = Regex(
        "[(\\[]([^()\\[\\]]+?)\\s+(?:remix|edit|mix|rework|bootleg)\\b[^)\\]]*[)\\]]",
        RegexOption.IGNORE_CASE,
    )
    private val INVITES = Regex(
        "\\b(?:feat|ft|featuring)\\b\\.?\\s*([^)\\]]*)",
        RegexOption.IGNORE_CASE,
    )

    // Titres très répandus, partagés par bien des chansons.
    val COURANTS: List<String> = listOf(
        "i love you", "without you", "my love", "love song", "hold on",
        "let it go", "stay with me", "run away", "come back", "your love",
        "i want you", "i need you", "be mine", "in the end", "let me go", "take me home",
    )

    private val courantsMots: Set<String> by lazy {
        COURANTS.map { utiles(mots(it), emptySet(), emptySet()).joinToString(" ") }.toSet()
    }

    private val SEP_ARTISTES = Regex("", RegexOption.IGNORE_CASE)

    private val FEAT = Regex("\\b(feat|ft|featuring)\\b\\.?[^)\\]]*")

    /** Les artistes crédités, un par entrée : invités et co-artistes séparés, chacun réduit à
     *  ses mots. */
    fun artistes(texte: String): List<String> =
        SEP_INVITE.split(texte)
            .flatMap { SEP_ARTISTES.split(it).map(RessemblanceTitre::mots).map { m -> m.joinToString(" ") } }
            .filter(String::isNotEmpty).distinct()

    /** Les artistes invités (feat., remixeur) cités dans un texte. */
    fun invites(texte: String): List<String> =
        (INVITES.findAll(texte).flatMap { artistes(it.groupValues[1]) } +
            REMIXEUR.findAll(texte).map { it.groupValues[1] }
                // Une parenthèse de version (« Live », « Radio edit ») n'est pas un
                // remixeur : ne compter que celles qui portent un vrai nom.
                .filter { g -> mots(g).any { it !in BRUIT && it.any { c -> !c.isDigit() } } }
                .flatMap { artistes(it) }).distinct().toList()

    private fun proches(gauche: List<String>, droite: List<String>) =
        gauche.any { a -> droite.any { b -> a == b || a.contains(b) || b.contains(a) } }

    /**
     * Comment l'artiste cherché se situe par rapport à celui du résultat : [COMMUN] s'il y est
     * (ou l'un de ses invités), [AUTRE] si le résultat en annonce un autre, [INCONNU] si on ne
     * sait rien déterminer. Les « feat. » du titre comptent comme des invités.
     */
    fun relation(
        artiste: String,
        titre: String,
        fArtiste: String,
        fTitre: String,
        fNom: String,
    ): Relation {
        val cherche = artistes(artiste) + invites(titre)
        // Un nom de la forme « Artiste - Titre » désigne l'artiste quand le champ artiste est
        // vide ; le champ artiste reste prioritaire quand il est renseigné.
        val (fileurs, invitesFil) = when {
            fArtiste.isNotBlank() -> artistes(fArtiste) to (invites(fTitre) + invites(fNom.replace(EXTENSION, "")))
            fNom.replace(EXTENSION, "").contains(" - ") ->
                artistes(fNom.replace(EXTENSION, "").substringBefore(" - ")) to
                    invites(fNom.replace(EXTENSION, "").substringAfter(" - "))
            else -> emptyList<String>() to
                (invites(fTitre) + invites(fNom.replace(EXTENSION, "")))
        }
        return when {
            cherche.isNotEmpty() && proches(cherche, fileurs + invitesFil) -> Relation.COMMUN
            cherche.isNotEmpty() && fileurs.isNotEmpty() -> Relation.AUTRE
            else -> Relation.INCONNU
        }
    }

    /** L'artiste annoncé par le résultat n'est pas celui de la piste. */
    fun autreArtiste(artiste: String, fArtiste: String, fNom: String, titre: String = "", fTitre: String = ""): Boolean =
        relation(artiste, titre, fArtiste, fTitre, fNom) == Relation.AUTRE

    /** Le seuil à atteindre : 1,0 dès qu'un autre artiste est annoncé (égalité parfaite exigée), 0,75 sinon. */
    fun seuil(artiste: String, fArtiste: String, fNom: String, titre: String = "", fTitre: String = ""): Double =
        if (autreArtiste(artiste, fArtiste, fNom, titre, fTitre)) 1.0 else SEUIL

    /** Un titre trop court ou très répandu pour identifier un morceau à lui seul. */
    fun courant(titre: String): Boolean {
        val utiles = utiles(mots(titre), emptySet(), emptySet())
        return utiles.size <= 1 || utiles.joinToString(" ") in courantsMots
    }

    /** Durée de la piste et durée du morceau trouvé, à quelques secondes près (les deux doivent
     *  être connues). */
    fun dureeCoherente(dureeMs: Long, fDureeMs: Long): Boolean =
        dureeMs > 0L && fDureeMs > 0L && kotlin.math.abs(dureeMs - fDureeMs) <= DUREE_TOLERANCE_MS

    /**
     * Le niveau d'un titre selon les artistes, avec la raison si on hésite.
     */
    fun niveauArtistes(
        artiste: String,
        titre: String,
        fArtiste: String,
        fTitre: String,
        fNom: String,
        dureeMs: Long = 0L,
        fDureeMs: Long = 0L,
    ): Pair<Niveau, String> {
        val relation = relation(artiste, titre, fArtiste, fTitre, fNom)
        // Artiste confirmé (ou l'un de ses invités) : rien à remettre en cause ici.
        if (relation == Relation.COMMUN) return Niveau.ASSOCIER to ""
        // Un autre artiste nommé, ou aucun : dans les deux cas on ne peut pas trancher sur le nom.
        val motif = if (relation == Relation.AUTRE) "autre artiste" else "artiste inconnu"
        if (courant(titre))
            return (if (relation == Relation.AUTRE) Niveau.NON else Niveau.PEUT_ETRE) to motif
        // Un autre artiste dont la durée colle : on associe.
        if (relation == Relation.AUTRE && dureeCoherente(dureeMs, fDureeMs))
            return Niveau.ASSOCIER to "autre artiste, même durée"
        if (relation == Relation.AUTRE) return Niveau.PEUT_ETRE to motif
        return Niveau.ASSOCIER to ""
    }

    /**
     * Niveau de décision du résultat par rapport à la piste. Une empreinte reconnue suffit à
     * associer.
     */
    fun niveau(
        artiste: String,
        titre: String,
        fArtiste: String,
        fTitre: String,
        fNom: String,
        dureeMs: Long = 0L,
        fDureeMs: Long = 0L,
        empreinte: Boolean = false,
    ): Niveau = when {
        empreinte -> Niveau.ASSOCIER
        !credible(artiste, titre, fArtiste, fTitre, fNom) -> Niveau.NON
        else -> niveauArtistes(artiste, titre, fArtiste, fTitre, fNom, dureeMs, fDureeMs).first
    }

    /**
     * Faut-il associer le résultat ? Sa ressemblance doit atteindre le seuil (égalité parfaite
     * si un autre artiste est annoncé).
     */
    fun credible(
        artiste: String,
        titre: String,
        fArtiste: String,
        fTitre: String,
        fNom: String,
    ): Boolean {
        val s = seuil(artiste, fArtiste, fNom, titre, fTitre)
        val ressemblance = ressemblance(artiste, titre, fArtiste, fTitre, fNom)
        return ressemblance >= s
    }

    /** [ASSOCIER] : la piste reçoit le résultat. [PEUT_ETRE] : trop proche pour trancher sur la
     *  seule métadonnée. [NON] : le résultat est rejeté. */
    enum class Niveau(val code: String) { ASSOCIER("associer"), PEUT_ETRE("peut_etre"), NON("") }

    /** Les artistes crédités par le résultat face à ceux de la piste. [COMMUN] garantit le bon
     *  artiste ; [AUTRE] en annonce un autre ; [INCONNU] ne tranche pas sur le nom seul. */
    enum class Relation { COMMUN, AUTRE, INCONNU }
}
