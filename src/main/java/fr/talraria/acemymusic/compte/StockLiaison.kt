package fr.talraria.acemymusic.compte

import android.content.Context
import androidx.core.content.edit
import fr.talraria.acemymusic.coeur.compte.EtatCleSite
import fr.talraria.acemymusic.coeur.compte.LiaisonSite
import fr.talraria.acemymusic.donnees.CoffreKeystore

/**
 * La liaison avec le site, gardée sur l'appareil. Le jeton d'appareil et la clé sont
 * chiffrés au repos par le coffre du Keystore.
 */
class StockLiaison(context: Context) {
    private val coffre = CoffreKeystore(ALIAS)
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Le jeton déchiffré, ou null s'il manque ou s'il n'a pas été enregistré pour le site. */
    fun jeton(): String? {
        val chiffre = prefs.getString(CLE_JETON, null) ?: return null
        // A token stored for any other site reads as absent, so nothing here hands it out.
        if (prefs.getString(CLE_SITE, null) != LiaisonSite.SITE) return null
        return coffre.dechiffrer(chiffre)
    }

    /** L'appareil relié, ou null sans jeton ou sans identifiant d'appareil. */
    fun appareil(): LiaisonSite.Appareil? {
        jeton() ?: return null
        // -1 marks a missing id; any negative id reads as not linked, even when a token is
        // present.
        val id = prefs.getLong(CLE_APPAREIL, -1L)
        if (id < 0) return null
        return LiaisonSite.Appareil(
            id,
            prefs.getString(CLE_NOM, "") ?: "",
            prefs.getStringSet(CLE_DROITS, emptySet()) ?: emptySet(),
        )
    }

    /** Le jeton et l'appareil reçus du site ; la clé en place part avec. */
    fun lier(jeton: String, a: LiaisonSite.Appareil) {
        // Synchronous commit, so a read straight after linking already sees the new token and
        // device.
        prefs.edit(commit = true) {
            putString(CLE_SITE, LiaisonSite.SITE)
            putString(CLE_JETON, coffre.chiffrer(jeton))
            putLong(CLE_APPAREIL, a.id)
            putString(CLE_NOM, a.nom)
            putStringSet(CLE_DROITS, a.droits)
            // La clé et la cadence de l'ancien jeton partent avec.
            remove(CLE_CLE)
            remove(CLE_PROCHAINE)
            remove(CLE_DERNIERE)
        }
    }

    /** Le délié : jeton, appareil, et la cadence avec. */
    fun oublier() {
        // This wipes every value in this preference file, including the key, the wait time and the
        // last verdict.
        prefs.edit(commit = true) { clear() }
    }

    /** La clé en place, ou null si aucune n'est retenue. */
    fun cle(): String? = prefs.getString(CLE_CLE, null)?.let { coffre.dechiffrer(it) }

    /** Retient la clé reçue, ou l'oublie (null). */
    fun noterCle(c: String?) {
        prefs.edit(commit = true) {
            // A null key removes the stored one instead of encrypting anything.
            if (c == null) remove(CLE_CLE) else putString(CLE_CLE, coffre.chiffrer(c))
        }
    }

    /** L'instant (ms d'horloge) avant lequel la clé ne doit pas être redemandée. 0 : pas d'attente. */
    fun prochaine(): Long = prefs.getLong(CLE_PROCHAINE, 0)

    /** Le verdict de la dernière demande, gardé dans les préférences. */
    fun derniere(): EtatCleSite? = when (prefs.getString(CLE_DERNIERE, null)) {
        "aucune" -> EtatCleSite.AucuneDansLeCompte
        "droit" -> EtatCleSite.DroitManquant
        "sans-compte" -> EtatCleSite.SansCompte
        "jeton" -> EtatCleSite.JetonRefuse
        "panne" -> EtatCleSite.Indisponible(null)
        else -> null
    }

    /**
     * Retient le résultat d'une demande et l'instant d'où l'on peut rappeler, écrit de
     * façon synchrone.
     */
    fun noterDemande(e: EtatCleSite, prochaineMs: Long) {
        // The wait time and the verdict go in the same commit, so they are never read out of step.
        prefs.edit(commit = true) {
            putLong(CLE_PROCHAINE, prochaineMs)
            // These strings must match the ones derniere() reads back. Indisponible is stored
            // without its detail and comes back as Indisponible(null).
            when (e) {
                // Une clé obtenue efface le dernier verdict.
                is EtatCleSite.Obtenue -> remove(CLE_DERNIERE)
                EtatCleSite.AucuneDansLeCompte -> putString(CLE_DERNIERE, "aucune")
                EtatCleSite.DroitManquant -> putString(CLE_DERNIERE, "droit")
                EtatCleSite.SansCompte -> putString(CLE_DERNIERE, "sans-compte")
                EtatCleSite.JetonRefuse -> putString(CLE_DERNIERE, "jeton")
                is EtatCleSite.Indisponible -> putString(CLE_DERNIERE, "panne")
            }
        }
    }

    private companion object {
        /**
         * Renaming this file leaves every existing link behind, so the device reads as not linked.
         */
        const val PREFS = "liaison-site-mymusic"
        /**
         * Stored values were encrypted under this alias; another alias would point the coffre at a
         * different key.
         */
        const val ALIAS = "liaison-site-mymusic"
        /**
         * These key names are on disk; renaming one loses what was saved under it.
         */
        const val CLE_SITE = "site"
        const val CLE_JETON = "jeton"
        const val CLE_APPAREIL = "appareil"
        const val CLE_NOM = "nom"
        const val CLE_DROITS = "droits"
        const val CLE_CLE = "cle"
        const val CLE_PROCHAINE = "prochaine"
        const val CLE_DERNIERE = "derniere"
    }
}
