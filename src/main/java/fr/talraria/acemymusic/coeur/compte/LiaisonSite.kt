package fr.talraria.acemymusic.coeur.compte

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Logique pure de la liaison de l'appli à un compte du site.
 *
 * On relie l'appli au compte avec le pseudo + mot de passe ; le site renvoie un **jeton d'appareil**
 * et la description de l'appareil créé.
 *
 * Aucun accès Android : les JSON de requête/réponse et leur analyse sont ici, déterministes.
 */
object LiaisonSite {

    /** Origine du site du compte. */
    const val SITE = "https://webradio.example"
    const val ROUTE_ENROLER = "/api/v1/enroler-compte.php"
    const val ROUTE_ACOUSTID = "/api/v1/acoustid.php"
    const val ROUTE_DELIER = "/api/v1/delier.php"
    const val ROUTE_MOI = "/api/v1/moi.php"
    /** Droit pour l'empreinte (AcoustID). */
    const val DROIT_ACOUSTID = "acoustid"

    private val json = Json { ignoreUnknownKeys = true }

    /** Vrai si [url] est exactement une des routes connues du site du compte. */
    fun adresseAutorisee(url: String): Boolean =
        listOf(ROUTE_ENROLER, ROUTE_ACOUSTID, ROUTE_DELIER, ROUTE_MOI).any { url == SITE + it }

    /**
     * Corps JSON de l'enrôlement, prêt à envoyer. [nom] est tronqué à 60 caractères, [version] ne garde
     * que lettres, chiffres et « .+- » (32 au plus), plateforme fixée à `"android"`.
     */
    fun corpsEnrolement(pseudo: String, motDePasse: String, nom: String, version: String): String =
        JsonObject(
            linkedMapOf(
                "pseudo" to JsonPrimitive(pseudo.trim()),
                "mot_de_passe" to JsonPrimitive(motDePasse),
                "nom" to JsonPrimitive(nom.trim().take(60)),
                "plateforme" to JsonPrimitive("android"),
                "version" to JsonPrimitive(version.filter { it.isLetterOrDigit() || it in ".+-" }.take(32)),
            ),
        ).toString()

    /** Issue d'un enrôlement. */
    sealed interface Issue {
        /** Compte relié : [jeton] d'appareil + l'appareil créé. */
        data class Liee(val jeton: String, val appareil: Appareil) : Issue
        /** Non relié : message lisible (français, non technique) ; [reessayerDansS] si limitation. */
        data class Refusee(val message: String, val reessayerDansS: Long? = null) : Issue
    }

    /** Appareil tel que renvoyé par le site. */
    data class Appareil(val id: Long, val nom: String, val droits: Set<String>) {
        /** Vrai si le droit AcoustID a été accordé à l'appareil. */
        val peutLireAcoustid: Boolean get() = DROIT_ACOUSTID in droits
    }

    /**
     * Analyse la réponse d'enrôlement. Le **jeton n'est jamais** inclus dans un message d'erreur.
     * Les codes non reconnus donnent un message générique sans fuite de détail technique.
     */
    fun analyserEnrolement(code: Int, corps: String, retryAfter: Long? = null): Issue {
        // A body that is not JSON, or not a JSON object, yields null instead of throwing, so error
        // codes still map to a message.
        val racine = runCatching { json.parseToJsonElement(corps).jsonObject }.getOrNull()
        val erreur = racine?.get("erreur")?.jsonPrimitive?.contentOrNull

        if (code == 201 && racine != null) {
            val jeton = racine["jeton"]?.jsonPrimitive?.contentOrNull
            val app = racine["appareil"] as? JsonObject
            val id = app?.get("id")?.jsonPrimitive?.contentOrNull?.toLongOrNull()
            // A success needs a non-blank token, an `appareil` object and an id that parses as a
            // Long, whether it is sent as a number or as a string.
            if (jeton.isNullOrBlank() || app == null || id == null) {
                return Issue.Refusee("Réponse du site illisible : réessayez plus tard.")
            }
            // A missing or non-array `droits` gives no rights. Duplicates collapse in the set.
            val droits = (app["droits"] as? JsonArray)
                ?.mapNotNull { it.jsonPrimitive.contentOrNull }?.toSet() ?: emptySet()
            // A missing name becomes an empty string rather than failing the link.
            return Issue.Liee(jeton, Appareil(id, app["nom"]?.jsonPrimitive?.contentOrNull.orEmpty(), droits))
        }
        // Reached only for a 201 whose body could not be read as an object.
        if (code == 201) return Issue.Refusee("Réponse du site illisible : réessayez plus tard.")

        // Limitation : le champ `reessayer_dans` du corps prime sur l'en-tête Retry-After.
        val attente = racine?.get("reessayer_dans")?.jsonPrimitive?.intOrNull?.toLong()
            ?: retryAfter

        val message = when {
            // Code 0 is taken to mean no HTTP answer was received.
            code == 0 -> "Le site ne répond pas : vérifiez la connexion et réessayez."
            code == 401 -> "Pseudo ou mot de passe incorrect."
            // A 403 with an unrecognised `erreur` falls through to the generic message.
            code == 403 && erreur == "compte_non_autorise" ->
                "Ce compte ne peut pas relier d'appareil : adresse e-mail à vérifier sur le site (Mon compte)."
            code == 403 && erreur == "compte_bloque" -> "Ce compte est bloqué."
            code == 403 && erreur == "https_requis" -> "Le site exige une connexion HTTPS."
            code == 429 -> "Trop d'essais : réessayez dans ${minutes(attente)}."
            code == 400 -> "Pseudo, mot de passe ou nom d'appareil refusé par le site."
            else -> "Le site a refusé la demande (code $code)."
        }
        // The wait is returned with every refusal, not only with 429.
        return Issue.Refusee(message, attente)
    }

    /** Durée de limitation pour un message lisible (« 2 min » / « 45 s » / « quelques minutes »). */
    private fun minutes(s: Long?): String = when {
        // Rounds up to whole minutes from 90 s on. For example, 45 gives "45 s", 90 gives
        // (90+59)/60 = 2 min, and 125 gives 3 min. Null, zero or negative waits never show a
        // number.
        s == null || s <= 0 -> "quelques minutes"
        s < 90 -> "$s s"
        else -> "${(s + 59) / 60} min"
    }
}
