package fr.talraria.acemymusic.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import fr.talraria.acemymusic.coeur.PileEcrans

/**
 * Navigation de l'appli : la pile d'écrans, avec une garde optionnelle posée par
 * l'écran du sommet. Quand la garde retient la sortie, celle-ci reste en attente
 * jusqu'à [continuer] ou [rester].
 *
 * `oublier` reçoit les clés des écrans retirés de la pile.
 */
class EtatNavigation(initiale: PileEcrans<Destination>) {
    var pile by mutableStateOf(initiale)
        private set

    /** Reçoit les clés des écrans sortis de la pile. */
    internal var oublier: (Set<Long>) -> Unit = {}

    /** La sortie retenue, à lancer si l'utilisateur confirme. */
    var sortieEnAttente by mutableStateOf<(() -> Unit)?>(null)
        private set

    private var garde: Pair<Long, () -> Boolean>? = null

    /** L'entrée montrée à l'écran : sa route et sa clé. */
    val sommet: PileEcrans.Entree<Destination> get() = pile.sommet

    /** Installé par l'écran sous sa propre clé. */
    fun garder(cle: Long, retient: () -> Boolean) {
        garde = cle to retient
    }

    /** Libéré par l'écran sous sa clé. */
    fun liberer(cle: Long) {
        // Only the owner's key clears the guard, so a late release cannot remove the guard
        // installed by the new top.
        if (garde?.first == cle) garde = null
    }

    fun continuer() {
        val sortie = sortieEnAttente ?: return
        // Cleared before running, so a second `continuer` does nothing.
        sortieEnAttente = null
        sortie()
    }

    fun rester() {
        sortieEnAttente = null
    }

    /** Navigue en consultant la garde de l'écran du sommet s'il en a installé une. */
    private fun naviguer(n: PileEcrans<Destination>, apres: () -> Unit = {}) {
        // Same pile: the guard is not consulted and `apres` does not run.
        if (n == pile) return
        val retenu = garde
        // The guard is consulted only if it was installed under the current top's key,
        // `quitteSommet(n)` holds and `retient` returns true.
        if (retenu != null && retenu.first == pile.sommet.cle && pile.quitteSommet(n) && retenu.second()) {
            // La sortie attend la confirmation ; elle n'a lieu que si l'écran gardé est toujours au sommet.
            val cle = retenu.first
            // The target is computed now but replayed on confirmation only if the guarded screen
            // is still on top; otherwise confirming does nothing. It calls `appliquer`, so the
            // guard is not consulted again.
            sortieEnAttente = { if (pile.sommet.cle == cle) { appliquer(n); apres() } }
            return
        }
        appliquer(n)
        apres()
    }

    /** Change l'écran montré (avec purge des brouillons). */
    private fun appliquer(n: PileEcrans<Destination>) {
        if (n == pile) return
        // Computed against the current pile before it is replaced, so the drafts are read from the
        // outgoing entries.
        val oublies = pile.oublies(n)
        // Les brouillons des corrections qui quittent la pile sont oubliés.
        pile.entrees.filter { it.cle in oublies && it.ecran.ecran == Ecran.CORRIGER }
            .forEach { e -> e.ecran.param.toLongOrNull()?.let { id -> BrouillonsCorriger.oublier(id) } }
        pile = n
        if (oublies.isNotEmpty()) oublier(oublies)
    }

    /** Va vers un nouvel écran. */
    fun ouvrir(d: Destination) = naviguer(pile.empiler(d))

    /** Revient à l'instance de [d] dans la pile. */
    fun revenirA(d: Destination) = naviguer(pile.revenirA(d))

    /**
     * Aligne la pile sur le chemin indiqué.
     */
    fun remplacer(chemin: List<Destination>) = naviguer(pile.remplacer(*chemin.toTypedArray())) {
        // Runs only once the new pile is applied, possibly later on confirmation.
        Navigation.infosAuRetour.clear()
    }

    /**
     * Revient d'un cran et dit si l'app a encore quelque chose derrière (pour décider soi-même de fermer sinon).
     * En quittant une correction, rouvre les informations mises de côté pour ce titre.
     */
    fun revenir(): Boolean {
        // Returns true even when the guard holds the exit back.
        val p = pile.revenir() ?: return false
        // Read before navigating, because afterwards the top is the previous screen.
        val e = pile.sommet.ecran
        naviguer(p) {
            if (e.ecran == Ecran.CORRIGER) {
                e.param.toLongOrNull()?.let { id -> Navigation.infosAuRetour.remove(id)?.let { Informations.ouvrir(it) } }
            }
        }
        return true
    }

    /** Applique une demande de navigation. */
    fun traiter(d: Navigation.Demande) = when (d) {
        is Navigation.Demande.Ouvrir -> ouvrir(d.d)
        is Navigation.Demande.RevenirA -> revenirA(d.d)
        // Demande portant son chemin complet.
        is Navigation.Demande.Remplacer -> remplacer(d.chemin)
    }

    companion object {
        fun nouvelle() = EtatNavigation(PileEcrans.nouvelle(Destination.ACCUEIL, Destination.meme))

        /** Sauvegarde de la pile (codes des écrans). */
        val Sauvegarde = Saver<EtatNavigation, ArrayList<String>>(
            save = { it.pile.enListe { d -> d.code } },
            restore = { EtatNavigation(PileEcrans.depuisListe(it, Destination.ACCUEIL, Destination::depuis, Destination.meme)) },
        )
    }
}
