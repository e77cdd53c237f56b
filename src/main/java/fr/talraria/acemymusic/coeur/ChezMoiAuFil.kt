package fr.talraria.acemymusic.coeur

/**
 * "Chez moi, au fil de la station" : mode qui alterne les fichiers de l'utilisateur et le
 * direct de la station. Logique pure, sans dépendance Android.
 *
 * Chaque entrée (lancement, fin de fichier, changement de titre, pub, arrêt) rend un [Pas] :
 * le nouvel [Etat] et l'[Action] que l'appli doit mener.
 */
object ChezMoiAuFil {

    /** Source courante de l'écoute : un fichier de l'utilisateur ou le direct de la station. */
    enum class Source(val libelle: String) {
        FICHIER("votre fichier"),
        DIRECT("direct")
    }

    /** Nombre maximal de clés gardées dans [Etat.joues]. */
    const val MEMOIRE = 20
    const val QUITTER = "■ Quitter Chez moi"

    /**
     * A blank name gives "Chez moi · au fil de la station".
     */
    fun libelle(nomStation: String): String =
        "Chez moi · au fil de ${nomStation.ifBlank { "la station" }}"

    fun ligne(e: Etat): String = "${e.libelle} · ${e.source.libelle}"

    /**
     * État du mode.
     * @param station la station à laquelle le mode est rattaché ;
     * @param nomStation son nom, pour le libellé d'affichage ;
     * @param source ce qui est joué en ce moment ;
     * @param fichier le fichier en cours de lecture ;
     * @param joues clés des morceaux déjà joués, le plus récent en tête, sans doublon et
     *   bornées à [MEMOIRE]. [dernierJoue] = sa tête.
     */
    data class Etat(
        val station: String,
        val nomStation: String,
        val source: Source,
        val fichier: Long?,
        val joues: List<String> = emptyList()
    ) {
        /** Clé du morceau le plus récemment joué, null si aucun. */
        val dernierJoue: String?
            get() = joues.firstOrNull()
        val libelle: String
            get() = ChezMoiAuFil.libelle(nomStation)
    }

    /** Ce que l'appli doit faire après une transition. */
    sealed class Action {
        /** Jouer le fichier [fichier] ; [cle] identifie le morceau. */
        data class JouerFichier(val fichier: Long, val cle: String) : Action()
        /** Revenir au direct de la station. */
        data object PasserDirect : Action()
        /** Rien à faire. */
        data object Rien : Action()
    }

    /** Nouvelle écoute : part d'un état vierge et joue le fichier [fichier]. */
    fun lancer(station: String, nomStation: String, fichier: Long, cle: String): Pas =
        jouer(Etat(station, nomStation, Source.FICHIER, null), fichier, cle)

    /** Joue [fichier] et met [cle] en tête de [Etat.joues], sans doublon, borné à [MEMOIRE]. */
    private fun jouer(e: Etat, fichier: Long, cle: String): Pas =
        Pas(e.copy(source = Source.FICHIER, fichier = fichier, joues = (listOf(cle) + e.joues.filter { it != cle }).take(MEMOIRE)), Action.JouerFichier(fichier, cle))

    /** Premier titre de [recents] qui a un fichier et n'a pas encore été joué, ou null. */
    private fun pioche(e: Etat, recents: List<TitreStation>): TitreStation? =
        recents.firstOrNull { it.fichier != null && it.cle !in e.joues }

    /**
     * Fin du fichier en cours. Hors pub, si le titre annoncé [maintenant] a un fichier et n'est
     * pas le dernier joué, on le joue. Pendant une pub, si [piocher], on joue un titre de
     * [recents] pas encore joué. Sinon, retour au direct.
     */
    fun finFichier(e: Etat, maintenant: TitreStation?, enPub: Boolean, piocher: Boolean, recents: List<TitreStation>): Pas {
        // An end of file that arrives while already on the direct leaves the state unchanged, so a
        // repeated end event gives Rien.
        if (e.source != Source.FICHIER) return Pas(e, Action.Rien)
        val fichier = maintenant?.fichier
        // Only the head of joues is compared. The file that just ended is not restarted, but an
        // older title announced again is played again.
        if (!enPub && maintenant != null && fichier != null && maintenant.cle != e.dernierJoue)
            return jouer(e, fichier, maintenant.cle)
        // pioche only returns titles whose fichier is non-null, so the !! cannot throw. It skips
        // every key still in joues, not only the last one played.
        if (enPub && piocher) pioche(e, recents)?.let { return jouer(e, it.fichier!!, it.cle) }
        // This is reached for a missing title, a title without a file, a repeat of the last one, a
        // pub without piocher, or when recents has nothing unplayed.
        return Pas(e.copy(source = Source.DIRECT, fichier = null), Action.PasserDirect)
    }

    /**
     * Changement de titre pendant le direct : bascule sur le fichier du titre annoncé s'il
     * existe et n'est pas le dernier joué.
     */
    fun titreChange(e: Etat, t: TitreStation): Pas {
        // While a file plays, announcements are ignored. The current title is looked at only when
        // the file ends, through finFichier.
        if (e.source != Source.DIRECT) return Pas(e, Action.Rien)
        val f = t.fichier ?: return Pas(e, Action.Rien)
        if (t.cle == e.dernierJoue) return Pas(e, Action.Rien)
        return jouer(e, f, t.cle)
    }

    /** Pub pendant le direct : si [piocher], joue un titre de [recents] pas encore joué. */
    fun pub(e: Etat, piocher: Boolean, recents: List<TitreStation>): Pas {
        // A pub during a file is ignored here. finFichier deals with the pub once the file ends.
        if (e.source != Source.DIRECT || !piocher) return Pas(e, Action.Rien)
        val station = pioche(e, recents) ?: return Pas(e, Action.Rien)
        // This is non-null because pioche only keeps titles that have a file.
        return jouer(e, station.fichier!!, station.cle)
    }

    /** Quitte le mode ; revient au direct si un fichier était en cours. */
    fun quitter(e: Etat): Pas = Pas(null, if (e.source == Source.FICHIER) Action.PasserDirect else Action.Rien)

    /** Autre écoute : le mode s'arrête sans autre action. */
    fun autreEcoute(e: Etat): Pas = Pas(null, Action.Rien)

    /** Titre annoncé par la station : sa clé et, s'il existe, le fichier correspondant. */
    data class TitreStation(val cle: String, val fichier: Long?)

    /** Résultat d'une transition : le nouvel état (null quand le mode s'arrête) et l'action à mener. */
    data class Pas(val etat: Etat?, val action: Action)
}
