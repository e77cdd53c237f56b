package fr.talraria.acemymusic.coeur

/**
 * Décide à quelle attente un morceau fraîchement téléchargé doit être
 * rattaché.
 *
 * Un rattachement n'est sûr que lorsqu'il n'y a qu'une seule issue
 * possible ; sinon la décision est incertaine, ou absente.
 */
object Rattachement {

    /** Une attente telle que vue par le moteur : un couple, son instant. */
    data class Attente(
        val artiste: String,
        val titre: String,
        val depuis: Long,
        /** L'application d'où vient l'attente. */
        val appli: String = ""
    ) {
        val cle: String get() = Normalisation.cleAime(artiste, titre)
    }

    enum class Certitude { SURE, INCERTAINE }

    data class Decision(
        val attente: Attente,
        val certitude: Certitude,
        /** Le pourquoi, en français clair, pour le journal. */
        val raison: String
    )

    /** Marge de tolérance sur l'horodatage du fichier. */
    const val MARGE_S = 120L

    /** Durée de vie d'une attente. */
    const val DUREE_S = 86_400L

    /** Les attentes encore vivantes au moment de la décision. */
    fun actives(l: List<Attente>, maintenantS: Long): List<Attente> =
        l.filter { maintenantS - it.depuis in 0 until DUREE_S }

    /**
     * Words under two characters are dropped, and repeats count once.
     */
    private fun mots(s: String): Set<String> =
        Recherche.normaliser(s).split(' ').filter { it.length >= 2 }.toSet()

    /**
     * Tous les mots chiffrés de l'attente doivent se retrouver dans le
     * fichier : une différence numérique fait foi (10.1 n'est pas 10.2).
     */
    private fun nombresPresents(a: Attente, m: Morceau): Boolean {
        // The file name counts without its extension.
        val vus = mots(m.artiste + " " + m.titre + " ${m.nom.substringBeforeLast('.')}")
        val nombres = mots(a.artiste + " " + a.titre).filter { c -> c.any { it.isDigit() } }
        // An attente without any digit passes.
        return nombres.all { it in vus }
    }

    /** Part des mots de l'attente retrouvés dans le fichier (normalisé).
     *  Le titre de l'attente est d'abord débarrassé de ses mentions de
     *  version. */
    fun recouvrement(a: Attente, m: Morceau): Double {
        val vus = mots(a.artiste + " " + Correspondance.titre(a.titre))
        // Returns 0.0 instead of dividing by zero; that score never reaches the 0.6 threshold.
        if (vus.isEmpty()) return 0.0
        val present = mots(m.artiste + " " + m.titre + " ${m.nom.substringBeforeLast('.')}")
        return vus.count { it in present }.toDouble() / vus.size
    }

    /**
     * Les attentes actives sont examinées de la plus récente à la plus
     * ancienne ; la première qui convient l'emporte en cas d'égalité.
     */
    fun decider(attentes: List<Attente>, m: Morceau, maintenantS: Long): Decision? {
        // Écarte les attentes nées (au-delà de la marge) après la
        // modification du fichier.
        val lequel = actives(attentes, maintenantS)
            .filter { !(m.modifie in 1 until it.depuis - MARGE_S) }
            // La plus récente d'abord.
            .sortedByDescending { a -> a.depuis }
        // A modification time of 0 never excludes anything. With an attente at 1000 s, a file
        // modified at 800 s is dropped and one at 900 s is kept.
        if (lequel.isEmpty()) return null
        val parentes = IndexLocal.identites(m)
        // 1. Le fichier porte littéralement ce couple : fait établi.
        run {
            val cles = IndexFichiers.cles(m).toSet()
            val hit = lequel.filter { it.cle in cles }
            // Two attentes with the same couple are not sure here; they fall through to the next
            // step.
            if (hit.size == 1) return Decision(hit[0], Certitude.SURE, "artiste et titre identiques")
        }
        // 2. L'artiste (ou un crédité) est juste, le titre seul diffère :
        //    un seul titre en attente sous cet artiste = certain.
        val parArtiste = lequel.filter { a ->
            parentes.any { (ar, ti) -> Correspondance.correspond(a.artiste, a.titre, ar, ti) }
        }
        if (parArtiste.size == 1) return Decision(parArtiste[0], Certitude.SURE, "artiste crédité, titre sans version")
        // Since the list is newest first, the most recent of the matching attentes is chosen.
        if (parArtiste.size > 1) return Decision(parArtiste[0], Certitude.INCERTAINE, "plusieurs titres en attente correspondent")
        // 3. Le titre est juste, l'artiste ne correspond pas (nom différent
        //    ou absent du fichier) : un titre en attente porte ce nom de
        //    base, c'est lui — sans certitude.
        val titreFichier = Correspondance.titre(m.titre)
        val parTitre = lequel.filter { a ->
            val base = Correspondance.titre(a.titre)
            // A title that reduces to empty never matches, so it cannot catch every file.
            base.isNotEmpty() && (
                parentes.any { Correspondance.titre(it.second) == base } ||
                    titreFichier == base
            )
        }
        if (parTitre.isNotEmpty()) return Decision(parTitre[0], Certitude.INCERTAINE, "même titre, artiste différent ou absent")
        // 4. Rapprochement prudent par mots, seulement si le fichier ne
        //    donne aucune identité.
        if (parentes.isNotEmpty()) return null
        // Ties keep the first, thus the most recent. With five attente words and three found, 0.6
        // just passes.
        val leMeilleur = lequel
            .filter { nombresPresents(it, m) }
            .map { a -> a to recouvrement(a, m) }
            .filter { it.second >= 0.6 }
            .maxByOrNull { it.second } ?: return null
        return Decision(leMeilleur.first, Certitude.INCERTAINE, "mots en commun (${(leMeilleur.second * 100).toInt()} %)")
    }
}
