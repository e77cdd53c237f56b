package fr.talraria.acemymusic.donnees

import android.content.Context

import fr.talraria.acemymusic.coeur.EmpreinteFichier

/**
 * L'unique porte de la base locale.
 */
class DepotLocal(private val context: Context, baseFournie: BaseLocale? = null) {

    /**
     * The database opens only on first use, and a supplied base always wins over opening one from
     * the context.
     */
    internal val base: BaseLocale by lazy { baseFournie ?: BaseLocale.ouvrir(context) }

    private val prefs = context.getSharedPreferences("base-locale", Context.MODE_PRIVATE)

    val analysesSon: AnalysesSonDepot by lazy { AnalysesSonDepot { base.analysesSon() } }

    val passagesParles: PassagesParlesDepot by lazy {
        PassagesParlesDepot { base.passagesParles() }
    }

    /**
     * Building this also creates analysesSon, which it wraps.
     */
    val mesuresParCle: MesuresParCle by lazy { MesuresParCle(analysesSon) }

    /**
     * The migration flag lives in SharedPreferences, not in the database. apply() writes it to
     * disk asynchronously.
     */
    val mesuresCle: MesuresCleDepot by lazy {
        MesuresCleDepot(
            mesuresParCle,
            { prefs.getBoolean(CLE_MESURES_CLE_MIGREES, false) },
            { prefs.edit().putBoolean(CLE_MESURES_CLE_MIGREES, true).apply() },
        )
    }

    fun locaux(): List<MorceauLocal> = base.locaux().tous()
    fun remplacerLocaux(l: List<MorceauLocal>) = base.locaux().remplacer(l)

    fun associations(): List<AssociationLocale> = base.associations().toutes()
    /**
     * The timestamp is in seconds: 12_345 ms gives 12.
     */
    fun associer(
        cle: String,
        uri: String,
        origine: String = "main",
        confiance: String = "sure",
        source: String = "main",
    ) = base.associations().ajouter(
        AssociationLocale(cle, uri, System.currentTimeMillis() / 1000, origine, confiance, source),
    )
    fun association(cle: String): AssociationLocale? = base.associations().une(cle)
    /**
     * All or nothing: each stored association also clears the pending wait under the same key.
     */
    fun associerTous(l: List<AssociationLocale>) = base.runInTransaction {
        l.forEach { base.associations().ajouter(it); base.attentes().retirer(it.cle) }
    }

    /** Repose une association telle quelle. */
    fun retablir(a: AssociationLocale) {
        // Unlike associer, this keeps the association's own timestamp, origin, confidence and
        // source.
        base.associations().ajouter(a)
    }

    /** Réécrit plusieurs associations d'un seul tenant. */
    fun majAssociations(l: List<AssociationLocale>) = base.runInTransaction {
        l.forEach { base.associations().ajouter(it) }
    }

    /** Fait pointer vers [uri] les associations de ces clés ; le reste de chaque ligne est gardé. */
    fun remplacerUri(cles: Collection<String>, uri: String) = base.runInTransaction {
        cles.forEach { cle -> base.associations().une(cle)?.let { base.associations().ajouter(it.copy(uri = uri)) } }
    }

    /**
     * Remplace la clé d'un morceau partout où elle est gardée : sous sa ligne et dans les
     * associations qui le pointent. Rend le nombre de lignes touchées.
     *
     * [fichier] peut être nul : seules les associations suivent alors.
     */
    fun remplacerCle(avant: String, apres: String, fichier: Long?): Int =
        base.runInTransaction<Int> {
            // Rows changed in associations plus rows changed in the file table. With a null
            // fichier, the file part adds 0.
            val lignes = base.associations().remplacerCle(avant, apres) +
                (fichier?.let { base.fichiers().remplacerCle(it, avant, apres) } ?: 0)
            lignes
        }

    /** Toutes les musiques indexées, une entrée par id média. */
    fun fichiers(): List<FichierIndexe> = base.fichiers().tous()
    fun fichier(id: Long): FichierIndexe? = base.fichiers().un(id)
    fun majFichiers(ecrits: List<FichierIndexe>, retires: List<Long>) =
        base.fichiers().appliquer(ecrits, retires)

    /** Note qu'un morceau vient d'être écouté. */
    fun ecoute(id: Long, le: Long) = base.fichiers().ecoute(id, le)

    /** Le résultat du contrôle de qualité pour une musique. */
    fun majQualite(id: Long, qualite: String) = base.fichiers().majQualite(id, qualite)

    /** L'empreinte SHA-256 du contenu. */
    fun majSha(id: Long, sha: String) = base.fichiers().majSha(id, sha)

    /**
     * The file's size and modification time are stored along with the key and hash, taken from f.
     */
    fun majCle(f: FichierIndexe, cle: String, sha: String) =
        base.fichiers().majCle(f.id, f.taille, f.modifie, cle, sha)

    fun majEmpreinte(uri: String, e: EmpreinteFichier) =
        base.fichiers().majEmpreinte(uri, e.empreinte, e.duree, e.score, e.recordingMbid)

    /** Les trouvailles des analyses faites sur place, BPM, niveau et contenu, posées
     *  dans la ligne de la musique. L'empreinte se pose à part, par [majEmpreinte], et
     *  n'est pas recopiée ici. */
    fun majAnalyse(f: FichierIndexe) = base.fichiers().majAnalyse(
        f.id, f.bpm, f.bpmConfiance, f.volumeLufs, f.gainDb, f.crete, f.sha256,
    )

    /** La file des lignes à corriger. */
    fun aCorriger(): List<LigneACorriger> = base.aCorriger().toutes()
    fun majACorriger(ecrites: List<LigneACorriger>, retirees: List<Long>) =
        base.aCorriger().appliquer(ecrites, retirees)

    fun valides(): List<TitreValide> = base.valides().tous()
    fun valider(t: TitreValide) = base.valides().ajouter(t)

    fun attentes(depuis: Long): List<AttenteRattachement> = base.attentes().actives(depuis)
    fun attendre(a: AttenteRattachement) = base.attentes().ajouter(a)
    fun finAttente(cle: String) = base.attentes().retirer(cle)
    fun purgerAttentes(avant: Long) {
        base.attentes().purger(avant)
    }

    /**
     * Retire l'association d'un morceau à un fichier.
     */
    fun dissocier(cle: String) = base.associations().retirer(cle)

    private companion object {
        const val CLE_MESURES_CLE_MIGREES = "mesures_cle_migrees"
    }
}
