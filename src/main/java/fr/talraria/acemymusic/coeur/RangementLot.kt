package fr.talraria.acemymusic.coeur

/**
 * Planification du rangement massif : calcul pur du dossier et du nom de
 * chaque fichier d'un lot, sans rien écrire.
 */
object RangementLot {

    /** Dossier cible par défaut de la bibliothèque. */
    const val DOSSIER = "Music/acemymusic"

    /** Le dossier des mixes sous une cible. */
    fun dossierMixes(cible: String): String = dossierPropre(cible) + "/Mixes"

    /** Le dossier où ranger un fichier selon ses tags, sous [cible]. */
    fun dossierPour(cible: String, champs: ChampsTags, mixe: Boolean = false): String? =
        Nommage.dossier(Nommage.champs(champs), mixe, cible)

    /** Un artiste-album générique désigne plusieurs artistes. */
    fun compilation(artisteAlbum: String?) = Nommage.compilation(artisteAlbum)

    /**
     * Le préfixe d'un nom sur disque : un album et une piste connus en rebâtissent
     * l'ordre écouté ("02 - ", "1-02 - ") ; hors album, pour une compilation ou
     * un mix, rien.
     */
    fun prefixePiste(champs: ChampsTags, mixe: Boolean = false): String =
        if (mixe || champs.album.isNullOrBlank() || compilation(champs.artisteAlbum)) "" else {
            val piste = ValeursTags.numero(champs.piste) ?: return ""
            // Two-digit padding: track 2 gives "02", while track 12 stays "12".
            val numero = String.format("%02d", piste.first)
            val disque = ValeursTags.numero(champs.disque)?.let {
                val n = it.first
                // The disc prefix appears only when the disc number or the second value exceeds 1:
                // disc 1 of 2 gives "1-02 - ", disc 1 of 1 gives "02 - ".
                if (n > 1 || (it.second ?: 0) > 1) "$n-" else ""
            } ?: ""
            "$disque$numero - "
        }

    /**
     * Le nom apaisé d'un fichier correctement étiqueté, ou null s'il manque
     * le titre.
     */
    fun nomFichier(champs: ChampsTags, nomActuel: String, mixe: Boolean = false): String? {
        // A blank title yields null; a missing artist becomes an empty string instead.
        val titre = champs.titre?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return prefixePiste(champs, mixe) + RangementMusique.nomRange(
            IdentificationFichier(champs.artiste.orEmpty().trim(), titre, champs.annee,
                SourceRangement.NOM_FICHIER, 1.0), nomActuel)
    }

    /**
     * Le nom selon l'emplacement : dans la bibliothèque, le nom rangé ;
     * au-dehors, le nom apaisé.
     */
    fun nomSelonPlace(champs: ChampsTags, nomActuel: String, mixe: Boolean, dansBibliotheque: Boolean): String? =
        if (dansBibliotheque) nomRange(champs, nomActuel, mixe) else nomFichier(champs, nomActuel, mixe)

    /** Le nom rangé dans la bibliothèque, calculé par [Nommage]. */
    fun nomRange(champs: ChampsTags, nomActuel: String, mixe: Boolean = false): String? =
        Nommage.nomFichier(Nommage.champs(champs), nomActuel, mixe)

    /** Le chemin d'un dossier cible tel qu'il doit être stocké et comparé. */
    fun dossierPropre(d: String): String = d.trim().trim('/')
        
    /**
     * Le nom que ce fichier doit porter, ou null s'il manque l'artiste ou le
     * titre dans les tags.
     */
    fun nomVoulu(f: FichierARanger, mixe: Boolean = false, dansBibliotheque: Boolean = RangementCorrection.dansBibliotheque(f.dossier)): String? {
        if (f.artiste.isBlank() || f.titre.isBlank()) return null
        return nomSelonPlace(f.champs(), f.nom, mixe, dansBibliotheque)
    }

    /**
     * Le nom dédoublonné d'un nom voulu : 'Artiste - Titre (2).mp3', (3) pour
     * la troisième.
     */
    fun avecNumero(nom: String, n: Int): String {
        // The extension is 2 to 5 letters or digits after the last dot, so ("a.mp3", 2) gives "a
        // (2).mp3"; a name without one gets " (2)" at the end.
        val extension = EXTENSION.find(nom)?.value ?: ""
        return nom.removeSuffix(extension) + " ($n)" + extension
    }

    private val EXTENSION = "(\\.[A-Za-z0-9]{2,5})$".toRegex()

    /**
     * Planifie le rangement de [fichiers], contre leur place actuelle et le rangement
     * ([existants], place → nom) dans lequel ils s'insèrent. Un nom à écarter est un
     * nom tenu par un fichier resté en place, ou par un autre nom voulu ; le nôtre ne
     * se compte pas.
     */
    fun planifier(fichiers: List<FichierARanger>, existants: Collection<Pair<String, String>>, cible: String = DOSSIER): PlanRangement {
        val dossierBibliotheque = dossierPropre(cible)
        // Folder keys and names are lowercased, so names differing only in case count as the same.
        val pris = HashMap<String, MutableSet<String>>()
        for ((dossier, nom) in existants) {
            val cle = dossierPropre(dossier).lowercase()
            pris.getOrPut(cle) { mutableSetOf() }.add(nom.lowercase())
        }
        val deplacements = ArrayList<Deplacement>()
        val sans = ArrayList<Pair<Long, String>>()
        // Sorting by lowercased name makes the (2), (3) numbering independent of input order.
        for (f in fichiers.sortedBy { it.nom.lowercase() }) {
            if (f.suivi) { sans.add(f.id to RAISON_SUIVI); continue }
            val voulu = nomVoulu(f, dansBibliotheque = true) ?: run { sans.add(f.id to RAISON_ETIQUETTES); continue }
            // Le lot ne range jamais dans les mixes.
            val dossier = dossierPour(dossierBibliotheque, f.champs()) ?: run { sans.add(f.id to RAISON_ETIQUETTES); continue }
            val cle = dossier.lowercase()
            val noms = pris.getOrPut(cle) { mutableSetOf() }
            // Dans son propre dossier, le nom actuel du fichier ne compte pas comme pris.
            val meme = dossierPropre(f.dossier).equals(dossier, ignoreCase = true)
            // The comparison is case-sensitive, so a case-only difference still plans a rename.
            if (meme && f.nom == voulu) continue
            val parmiNous = if (meme) noms - f.nom.lowercase() else noms
            var nomFinal = voulu; var n = 2
            // Numbering starts at 2: if "A - T.mp3" is taken, this tries "A - T (2).mp3", then "A
            // - T (3).mp3".
            while (nomFinal.lowercase() in parmiNous) { nomFinal = avecNumero(voulu, n); n++ }
            if (!meme || nomFinal != f.nom) {
                noms.add(nomFinal.lowercase())
                // A rename inside the same folder frees the old name for files handled later in
                // the batch.
                if (meme) noms.remove(f.nom.lowercase())
                deplacements.add(Deplacement(f.id, f.nom, dossierPropre(f.dossier), nomFinal, dossier))
            }
        }
        return PlanRangement(deplacements, sans)
    }

    /** Les déplacements d'un lot exécuté reçoivent sa date et son numéro de série. */
    fun accorder(l: List<Deplacement>, le: Long, serie: Long) = l.map { it.copy(le = le, serie = serie) }

    /**
     * Le journal plafonné à [max] rangements, en conservant les séries
     * entières, des plus récentes aux plus anciennes. Même au-delà du plafond,
     * la série la plus récente reste conservée.
     */
    fun raccourcir(journal: List<Deplacement>, max: Int = JOURNAL_MAX): List<Deplacement> {
        if (journal.size <= max) return journal
        val conserves = ArrayDeque<List<Deplacement>>()
        var total = 0
        // Series are walked newest first and prepended, so the result keeps oldest-to-newest
        // order. The walk stops at the first series that does not fit, so older, smaller ones are
        // dropped too.
        for (serie in journal.groupBy { it.serie }.toSortedMap().values.reversed()) {
            if (conserves.isNotEmpty() && total + serie.size > max) break
            conserves.addFirst(serie); total += serie.size
        }
        return conserves.flatten()
    }

    /** Le lot le plus récent du journal. */
    fun derniereSerie(journal: List<Deplacement>): List<Deplacement> {
        // An empty journal gives an empty list.
        val derniere = journal.maxByOrNull { it.serie } ?: return emptyList()
        return journal.filter { it.serie == derniere.serie }
    }

    /**
     * Les déplacements inverses d'une série, du dernier au premier, un seul
     * par fichier.
     */
    fun annulation(serie: List<Deplacement>) = serie.reversed().distinctBy { it.id }.map {
        // After reversing, distinctBy keeps each file's last move of the series, and swapping
        // before and after turns it into its inverse.
        Deplacement(it.id, it.nomApres, it.dossierApres, it.nomAvant, it.dossierAvant)
    }

    const val RAISON_SUIVI = "fichier d'un dossier suivi : l'appli écrit ses tags mais ne peut ni le renommer ni le ranger"
    const val RAISON_ETIQUETTES = "sans artiste ou sans titre dans les tags : corrigez d'abord les tags"

    const val JOURNAL_MAX = 2000
}
