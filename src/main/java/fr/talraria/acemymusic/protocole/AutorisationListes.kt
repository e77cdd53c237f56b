package fr.talraria.acemymusic.protocole

import android.os.Bundle
import fr.talraria.contrat.mymusic1.Reponse

/**
 * Côté AceMyMusic : qui a le droit de proposer une liste.
 *
 * Sans contrôle, n'importe quelle application installée pourrait envoyer des
 * listes : on exige donc la permission de proposer des listes, ou une
 * signature commune avec l'application.
 */
object AutorisationListes {

    /** Nomme la permission exigée de l'application appelante. */
    fun nomPermission(paquetMyMusic: String): String =
        "$paquetMyMusic.permission.PROPOSER_LISTES"

    /**
     * Le résultat comme bundle, à renvoyer au lanceur. Ces clés passent d'une
     * application à l'autre : elles doivent rester identiques des deux côtés.
     */
    fun resultat(r: fr.talraria.contrat.mymusic1.Reponse) = Bundle().apply {
        // Only the motif is optional. ACCEPTEE and NOMBRE_TROUVES are always present, even for a
        // refusal.
        putBoolean("fr.talraria.acemymusic.extra.ACCEPTEE", r.acceptee)
        putInt("fr.talraria.acemymusic.extra.NOMBRE_TROUVES", r.nombreTrouves)
        // With no motif the key is left out entirely, so the receiving side must treat an absent
        // key as "no reason".
        if (r.motif != null) putString("fr.talraria.acemymusic.extra.MOTIF", r.motif)
    }

    /**
     * L'autorisation est accordée si la permission a été accordée à l'appelant
     * OU s'il partage la signature de l'application.
     */
    fun autorise(permissionAccordee: Boolean, memeSignature: Boolean): Boolean =
        permissionAccordee || memeSignature
}
