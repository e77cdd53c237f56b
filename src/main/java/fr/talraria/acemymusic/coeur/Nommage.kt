package fr.talraria.acemymusic.coeur

import java.text.Normalizer

/**
 * Générateur de noms de dossiers (arborescence).
 *
 * Structure :
 *   Music/acemymusic/Artiste/Annee - Album/
 *   Music/acemymusic/Artiste/Annee - Titre [single]/
 *   Music/acemymusic/Compilations/Annee - Album/
 *   Music/acemymusic/Mixes/
 */
object Nommage {

    const val RACINE = "acemymusic"
    const val DOSSIER = "Music/$RACINE"
    val ANCIENNES_RACINES = listOf("acewebradio", "acé webradio")
    val ANCIENS_DOSSIERS = ANCIENNES_RACINES.map { "Music/$it" }
    val ANCIENS_DOSSIERS_TEXTE: String get() = ANCIENS_DOSSIERS.joinToString(", ")

    const val NOM_MAX = 120
    const val SANS_ALBUM = "Sans album"
    const val COMPILATIONS = "Compilations"
    const val MIXES = "Mixes"
    const val MARQUE_SINGLE = "[single]"
    const val INCONNU = "Inconnu"

    // Artistes d'album servant de marqueur de compilation
    private val ARTISTES_COMPILATION = setOf(
        "various artists", "various", "", "artistes divers", "multi-interpretes", "multi interpretes"
    )

    // Noms d'artistes qui désignent UNE SEULE entité (pas plusieurs artistes).
    val NOMS_ENTIERS = listOf(
        "Above & Beyond",
        "Alan Braxe & Fred Falke",
        "Belle & Sebastian",
        "Bob Marley & The Wailers",
        "Brooks & Dunn",
        "Chase & Status",
        "Crosby, Stills, Nash & Young",
        "Crosby, Stills & Nash",
        "Daryl Hall & John Oates",
        "Dimitri Vegas & Like Mike",
        "Earth, Wind & Fire",
        "Echo & the Bunnymen",
        "Emerson, Lake & Palmer",
        "Florence + the Machine",
        "Hall & Oates",
        "Ike & Tina Turner",
        "Iron & Wine",
        "Kool & the Gang",
        "Martha & the Vandellas",
        "Mumford & Sons",
        "Peter, Paul and Mary",
        "",
        "Simon & Garfunkel",
        "Sly & the Family Stone",
        "Sonny & Cher",
        "Years & Years",
        "Axwell /\\ Ingrosso",
        "Axwell & Ingrosso",
        "Blood, Sweat & Tears",
        "Prince & The Revolution",
        "Tom Petty & the Heartbreakers",
        "Huey Lewis & the News",
        "Siouxsie and the Banshees",
        "Marina and the Diamonds",
        "Lilly Wood & The Prick",
        "Kid Creole & the Coconuts",
    )

    private val ESPACES = Regex("")
    private val INTERDITS = Regex("")
    private val AVEC_LES = Regex("", RegexOption.IGNORE_CASE)
    private val VERSION = Regex("")
    private val MARQUES = Regex("")
    private val PAS_MOT = Regex("")
    private val NUMERO = Regex("")
    private val EXTENSION = Regex("")

    private fun plat(x: String?): String {
        val d = Normalizer.normalize(x ?: "", Normalizer.Form.NFKD).replace(MARQUES, "")
        return d.lowercase().replace(PAS_MOT, " ").split(ESPACES).filter { it.isNotEmpty() }.joinToString(" ")
    }

    private val ENTIERS = NOMS_ENTIERS.map { plat(it) }.toSet()

    private fun mots(x: String?): String =
        (x ?: "").split(ESPACES).filter { it.isNotEmpty() }.joinToString(" ")

    // Retire les caractères interdits puis normalise (un char interdit
    // devient un espace, puis espaces multiples écrasés).
    private fun sansInterdits(x: String?): String =
        mots(INTERDITS.replace(x ?: "", " "))

    /**
     * Nettoie un segment et le borne à [maximum] caractères, sans couper un mot
     * et sans laisser une parenthèse ni un crochet ouvert.
     */
    fun segment(x: String?, maximum: Int = NOM_MAX): String {
        var s = sansInterdits(x).trim(' ', '.')
        if (s.length > maximum) s = raccourcir(s, maximum)
        if (s.isEmpty()) s = INCONNU
        return s
    }

    fun raccourcir(t: String, maximum: Int): String {
        if (t.length <= maximum) return t
        var s = t.substring(0, maximum)
        // On coupe plutôt au dernier mot s'il reste assez du segment, mais
        // seulement si la frontière coupe un mot (caractère suivant non
        // espace) : avec le maximum exact, aucun caractère n'est perdu.
        val suivant = t.getOrNull(maximum)
        if (' ' in s && s.lastIndexOf(' ') >= maximum / 2 &&
            suivant != null && suivant != ' '
        ) {
            s = s.substring(0, s.lastIndexOf(' '))
        }
        for ((ouvrant, fermant) in listOf('(' to ')', '[' to ']')) {
            if (s.count { it == ouvrant } > s.count { it == fermant }) {
                s = s.substring(0, s.lastIndexOf(ouvrant))
            }
        }
        s = s.trim(' ')
        if (s.isEmpty()) s = t.substring(0, maximum).trim(' ', '.')
        return s
    }

    /** Vrai si l'artiste d'album indique une compilation (collectif, etc.). */
    fun compilation(artisteAlbum: String?): Boolean = plat(artisteAlbum) in ARTISTES_COMPILATION

    /**
     * Artiste principal, sans les invités. Le nom est gardé entier s'il est
     * connu comme une seule entité, s'il correspond à AVEC_LES, ou si
     * [entierSiUnique] est vrai.
     */
    fun principal(artiste: String?, entierSiUnique: Boolean = false): String {
        var s = mots(artiste)
        if (s.isNotEmpty() && !entierSiUnique && plat(s) !in ENTIERS && !AVEC_LES.containsMatchIn(s)) {
            val r = ArtistesDiffuses.decouper(s).principal
            if (r.isNotEmpty()) s = r
        }
        return s
    }

    /**
     * Artistes à mentionner en invités dans le nom du fichier : hors artiste
     * principal, hors artistes déjà cités dans le titre, sans doublon.
     */
    fun invites(artiste: String?, principal: String, titre: String): List<String> {
        val source = mots(artiste)
        if (source.isEmpty() || plat(source) == plat(principal)) return emptyList()
        val d = ArtistesDiffuses.decouper(source)
        val candidats = if (plat(source) in ENTIERS || AVEC_LES.containsMatchIn(source)) {
            listOf(source)
        } else {
            listOf(d.principal) + d.invites
        }
        val titrePlat = plat(titre)
        val resultat = mutableListOf<String>()
        for (invite in candidats) {
            val k = plat(invite)
            if (k.isNotEmpty() && k != plat(principal) && k !in titrePlat) {
                if (k !in resultat.map { plat(it) }) resultat.add(invite)
            }
        }
        return resultat
    }

    private fun an(v: Int?): Int? = if (v != null && v in 1000..2100) v else null

    /** Numéro de piste/disque avec son second nombre éventuel; null si absent ou nul. */
    private fun numero(v: String?): Pair<Int, Int?>? {
        val m = NUMERO.matchEntire(v ?: "") ?: return null
        val n = m.groupValues[1].toInt()
        return if (n != 0) n to m.groupValues[2].toIntOrNull() else null
    }

    // ---- Décisions pures --------------------------------------------------

    data class Champs(
        val titre: String? = null,
        val artiste: String? = null,
        val artisteAlbum: String? = null,
        val album: String? = null,
        val annee: Int? = null,
        val anneeAlbum: Int? = null,
        val piste: String? = null,
        val disque: String? = null,
        // Type d'album fourni par la source ("Single", "Album", ...).
        val typeAlbum: String? = null,
        // Vrai si l'artiste d'album doit être gardé entier.
        val artisteAlbumUnique: Boolean = false,
    )

    /** Préfixe de piste, précédé du disque s'il y en a plusieurs; vide sans numéro de piste. */
    fun prefixePiste(c: Champs): String {
        val p = numero(c.piste) ?: return ""
        val d = numero(c.disque)
        val s = "".format(p.first)
        return if (d == null || (d.first <= 1 && (d.second ?: 0) <= 1)) s
               else "${d.first}-$s"
    }

    fun estSingle(c: Champs): Boolean {
        // Un type d'album "single" suffit.
        if (plat(c.typeAlbum) == "single") return true

        // Sinon : album et titre équivalents (aux mentions de version près),
        // et second numéro de piste d'au plus 4.
        val album = (c.album ?: "").trim()
        val titre = (c.titre ?: "").trim()
        if (album.isEmpty()) return false
        val common = plat(album) == plat(titre) || plat(album) == plat(VERSION.replace(titre, "")) ||
            plat(VERSION.replace(album, "")) == plat(VERSION.replace(titre, ""))
        val piste = numero(c.piste)?.second
        return common && piste != null && piste <= 4
    }

    private fun avecAnnee(annee: Int?, nom: String): String =
        if (annee != null) "$annee - $nom" else nom

    /**
     * Dossier relatif à la racine musicale (découper sur '/').
     * Valeurs possibles :
     *   [Mixes]
     *   [Compilations, "2003 - Best of"]
     *   [Artiste, "2003 - Album"]
     *   [Artiste, "2003 - Titre [single]"]
     *   [Artiste, "Sans album"]      (piste sans tag album connu)
     *   null                          (ni artiste ni album)
     */
    fun dossierRelatif(c: Champs, mix: Boolean = false): List<String>? {
        if (mix) return listOf(MIXES)

        val artiste = (c.artiste ?: "").trim()
        val album = mots(c.album)
        val artisteAlbum = (c.artisteAlbum ?: "").trim()

        // Priorité à la compilation : l'anthologie groupe sous un seul
        // dossier, même si ses titres ont un artiste individuel différent.
        if (album.isNotEmpty() && compilation(artisteAlbum)) {
            return listOf(COMPILATIONS, avecAnnee(an(c.anneeAlbum), segment(album, NOM_MAX - 7)))
        }

        val artisteRef = if (artisteAlbum.isNotEmpty()) artisteAlbum else artiste
        val principal = principal(artisteRef, c.artisteAlbumUnique)
        if (principal.isEmpty()) return null

        if (estSingle(c)) {
            val an = an(c.anneeAlbum) ?: an(c.annee)
            val titre = album.ifEmpty { (c.titre ?: "").trim() }
            val base = segment(titre, NOM_MAX - MARQUE_SINGLE.length - 8)
            return listOf(segment(principal), "${avecAnnee(an, base)} $MARQUE_SINGLE")
        }

        if (album.isEmpty()) return listOf(segment(principal), SANS_ALBUM)

        return listOf(segment(principal), avecAnnee(an(c.anneeAlbum), segment(album, NOM_MAX - 7)))
    }

    fun dossier(c: Champs, mix: Boolean = false, racine: String = DOSSIER): String? {
        val rel = dossierRelatif(c, mix) ?: return null
        return racine.trim().trim('/') + "/" + rel.joinToString("/")
    }

    // ---- Nom de fichier -------------------------------------------------

    fun nomFichier(c: Champs, ext: String, mix: Boolean = false): String? {
        val titre = mots(c.titre)
        if (titre.isEmpty()) return null
        val extMatch = EXTENSION.find(ext)
        val e = (extMatch?.value ?: ext.takeIf { it.startsWith(".") } ?: "").lowercase()
        val base: String
        if (mix) {
            // Les mixes ne portent ni numéro de piste ni album : auteur,
            // titre et année seulement.
            val auteur = sansInterdits(mots(c.artiste)).trim(' ', '.')
            val description = buildString {
                if (auteur.isNotEmpty()) append(auteur).append(" - ")
                append(sansInterdits(titre).trim(' ', '.'))
            }.take(NOM_MAX).trim(' ', '.').ifEmpty { "Sans titre" }
            base = description + (an(c.annee)?.let { " ($it)" } ?: "")
        } else {
            val aa = (c.artisteAlbum ?: "").trim()
            val al = (c.album ?: "").trim()
            val pref = if (al.isNotEmpty() || estSingle(c)) prefixePiste(c) else ""
            var desc = sansInterdits(titre)
            var feats = ""
            val artisteFichier = mots(c.artiste)
            // Les compilations identifient l'artiste individuel dans le
            // nom du fichier.
            if (al.isNotEmpty() && compilation(aa)) {
                if (artisteFichier.isNotEmpty()) desc = "${sansInterdits(artisteFichier)} - $desc"
            } else {
                val invites = invites(
                    artisteFichier,
                    principal(aa.ifEmpty { artisteFichier }, c.artisteAlbumUnique),
                    titre,
                )
                if (invites.isNotEmpty()) {
                    val liste = invites.joinToString(", ") { sansInterdits(it) }
                    feats = " [feat. $liste]"
                }
            }
            val prefixe = if (pref.isNotEmpty()) "$pref " else ""
            val budget = NOM_MAX - prefixe.length - e.length
            var reserve = feats
            if (feats.isNotEmpty() && desc.length + feats.length > budget && budget - feats.length < 40) {
                reserve = ""
            }
            base = prefixe + (raccourcir(desc, budget - reserve.length).trim(' ', '.') + reserve).trim(' ', '.')
        }
        return base.trim(' ', '.') + e
    }

    /** Construit des Champs depuis des étiquettes lues. */
    fun champs(t: ChampsTags): Champs = Champs(
        titre = t.titre, artiste = t.artiste, artisteAlbum = t.artisteAlbum,
        album = t.album, annee = t.annee, anneeAlbum = t.anneeAlbum,
        piste = t.piste, disque = t.disque,
    )
}
