package fr.talraria.acemymusic.coeur.compte

import fr.talraria.acemymusic.coeur.CleLocale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Ce que donne la reponse du site a la demande de cle de reconnaissance, et le delai avant de la
 * redemander. Un etat sans cle baisse la frequence au lieu de boucler.
 */
object CleDuSite {

    /** 200 : la cle du compte arrive si elle est valide ; sinon le code et le champ « erreur » donnent l'etat. */
    fun analyser(code: Int, corps: String, retryAfter: Long? = null): EtatCleSite {
        // A body that is not a JSON object gives null here; the code alone then picks the state,
        // so a 403 without "erreur" becomes DroitManquant.
        val objet = runCatching { json.parseToJsonElement(corps).jsonObject }.getOrNull()
        val erreur = objet?.get("erreur")?.jsonPrimitive?.contentOrNull
        return when (code) {
            200 -> {
                // Surrounding spaces are trimmed before validation; a missing or invalid key on a
                // 200 becomes Indisponible(null) and is retried after one minute, not one day.
                val cle = objet?.get("cle")?.jsonPrimitive?.contentOrNull?.trim()
                if (cle != null && CleLocale.valide(cle)) EtatCleSite.Obtenue(cle)
                else EtatCleSite.Indisponible(null)
            }
            404 -> EtatCleSite.AucuneDansLeCompte
            401 -> EtatCleSite.JetonRefuse
            // Only these two "erreur" values change the 403 outcome; any other value or none means
            // DroitManquant.
            403 -> when (erreur) {
                "appareil_revoque" -> EtatCleSite.JetonRefuse
                "compte_absent" -> EtatCleSite.SansCompte
                else -> EtatCleSite.DroitManquant
            }
            else -> EtatCleSite.Indisponible(retryAfter)
        }
    }

    /**
     * Quand redemander : un jour quand la cle est la, cinq minutes quand le compte n'en a pas encore,
     * une heure quand le droit manque, et le Retry-After sinon (borne basse une seconde, borne haute
     * une heure ; une minute sans Retry-After).
     */
    fun redemanderApres(e: EtatCleSite, maintenantMs: Long): Long = maintenantMs + when (e) {
        is EtatCleSite.Obtenue -> UN_JOUR_MS
        EtatCleSite.AucuneDansLeCompte -> APRES_AUCUNE_MS
        EtatCleSite.DroitManquant, EtatCleSite.SansCompte, EtatCleSite.JetonRefuse -> APRES_REFUS_MS
        is EtatCleSite.Indisponible -> e.reessayerDansS?.coerceIn(1, 3600)?.times(1000) ?: APRES_PANNE_MS
    }

    /** Libelle pour la section « Reconnaissance » des reglages. */
    fun libelle(e: EtatCleSite): String = when (e) {
        is EtatCleSite.Obtenue ->
            "Clé AcoustID du compte reçue."
        EtatCleSite.AucuneDansLeCompte ->
            "Aucune clé AcoustID dans votre compte : l'ajouter sur le site (Mon compte › Appareils et clés)."
        EtatCleSite.DroitManquant ->
            "Ce téléphone n'a pas le droit de lire la clé AcoustID : autorisez-le sur le site " +
                "(Mon compte › Appareils et clés › Autoriser)."
        EtatCleSite.SansCompte ->
            "Ce téléphone n'est rattaché à aucun compte : reliez-le avec votre pseudo et votre mot de passe."
        EtatCleSite.JetonRefuse ->
            "Le site ne reconnaît plus ce téléphone : reliez-le de nouveau."
        is EtatCleSite.Indisponible ->
            "Le site n'a pas répondu : la clé sera redemandée plus tard."
    }

    /**
     * 86 400 000 ms.
     */
    const val UN_JOUR_MS = 24 * 60 * 60 * 1000L
    const val APRES_AUCUNE_MS = 5 * 60 * 1000L
    const val APRES_REFUS_MS = 60 * 60 * 1000L
    /**
     * Used only when Indisponible has no Retry-After. Otherwise the seconds are clamped first: 0
     * gives 1 000 ms, 7200 gives 3 600 000 ms.
     */
    const val APRES_PANNE_MS = 60 * 1000L

    private val json = Json { ignoreUnknownKeys = true }
}
