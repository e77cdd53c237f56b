package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.ApercuTags
import fr.talraria.acemymusic.coeur.RangementCorrection
import fr.talraria.acemymusic.coeur.RenommageCorrection

/**
 * Aperçu d'une correction : décidée, pas encore écrite.
 *
 * `plan()` donne le plan de rangement du choix ; null si l'issue n'est pas `Pret`.
 * Le renommage est porté à part par [nom]. `ecrivable` = sûr, rien refusé et quelque chose à faire.
 */
class ApercuCorrection(
    val a: ApercuTags,
    val nom: RenommageCorrection.Nom,
    val case: RangementCorrection.Case,
    val ranger: Boolean,
    /** Issue du rangement ; `conflit`, `distinct` et `deplace` en dérivent. */
    val issue: RangementCorrection.Issue,
    private val planifier: (RangementCorrection.ChoixConflit?) -> RangementCorrection.Issue,
) {
    val conflit: RangementCorrection.Issue.Conflit? get() = issue as? RangementCorrection.Issue.Conflit
    /** null si l'issue n'est pas `Pret`. */
    val distinct: RangementCorrection.Distinct? get() = (issue as? RangementCorrection.Issue.Pret)?.distinct

    /**
     * A conflict counts as a move even without a plan, since only a Pret issue carries one.
     */
    val deplace get() = conflit != null || (issue as? RangementCorrection.Issue.Pret)?.plan?.deplace == true
    /**
     * Any one of tag changes, cover, new name or move is enough.
     */
    val aFaire get() = a.changements.isNotEmpty() || a.pochette || a.nomNouveau != null || deplace
    /**
     * An empty preview is never writable, even when safe with nothing refused.
     */
    val ecrivable get() = a.surete.sure && a.refuses.isEmpty() && aFaire

    /** Le plan de rangement du choix ; null si l'issue du choix n'est pas `Pret`
     *  ou n'a pas de plan. */
    fun plan(choix: RangementCorrection.ChoixConflit?): RangementCorrection.Plan? =
        (planifier(choix) as? RangementCorrection.Issue.Pret)?.plan
}
