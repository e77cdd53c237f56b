// Stand-in, not the app's code: the sign-in service of the acé webRadio account site (webradio.example), which links
// a phone to an account (enroler-compte.php), hands the account's AcoustID key to a linked phone (acoustid.php) and
// unlinks it (delier.php). It keeps its own small account list.
package stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object SiteCompteFactice : ServiceFactice {
    class Compte(
        val pseudo: String,
        val motDePasse: String,
        /** the AcoustID key kept in the account; null: none yet */
        val cleAcoustid: String?,
        /** null, or the refusal the site gives at sign-in ("compte_bloque", "compte_non_autorise") */
        val refus: String? = null,
    )

    /** The accounts the stand-in knows (README, "Stand-ins"). */
    val COMPTES = listOf(
        Compte("camille", "piano-42", "Kx7pQ2mB9z"),
        Compte("sans-cle", "piano-42", null),
        Compte("bloque", "piano-42", "Zr4tY8wN1c", refus = "compte_bloque"),
    )

    private class Appareil(val id: Long, val compte: Compte)

    /** device tokens handed out since the start */
    private val appareils = ConcurrentHashMap<String, Appareil>()
    private val numeros = AtomicLong(100)

    override val hotes = setOf("webradio.example")

    override fun repondre(r: Requete): Reponse? = when (r.methode to r.chemin) {
        "POST" to "/api/v1/enroler-compte.php" -> enroler(r)
        "GET" to "/api/v1/acoustid.php" -> appareil(r)?.let { a ->
            a.compte.cleAcoustid?.let { Reponse.json("""{"cle":"$it"}""") } ?: Reponse.json("""{"erreur":"aucune_cle"}""", 404)
        } ?: Reponse.json("{}", 401)
        "POST" to "/api/v1/delier.php" -> jeton(r)?.let { appareils.remove(it) }?.let { Reponse.json("{}") } ?: Reponse.json("{}", 401)
        else -> null
    }

    private fun enroler(r: Requete): Reponse {
        val corps = r.corpsTexte()
        fun champ(nom: String) = Regex("\"$nom\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(corps)?.groupValues?.get(1)
        val pseudo = champ("pseudo")
        val motDePasse = champ("mot_de_passe")
        val nom = champ("nom")
        if (pseudo.isNullOrBlank() || motDePasse.isNullOrEmpty() || nom.isNullOrBlank()) {
            return Reponse.json("""{"erreur":"requete_invalide"}""", 400)
        }
        val compte = COMPTES.firstOrNull { it.pseudo == pseudo && it.motDePasse == motDePasse }
            ?: return Reponse.json("""{"erreur":"identifiants_incorrects"}""", 401)
        compte.refus?.let { return Reponse.json("""{"erreur":"$it"}""", 403) }
        val jeton = UUID.randomUUID().toString()
        val appareil = Appareil(numeros.incrementAndGet(), compte)
        appareils[jeton] = appareil
        return Reponse.json("""{"jeton":"$jeton","appareil":{"id":${appareil.id},"nom":"$nom","droits":["acoustid"]}}""", 201)
    }

    private fun jeton(r: Requete) = r.entete("Authorization")?.removePrefix("Bearer ")?.trim()

    private fun appareil(r: Requete) = jeton(r)?.let { appareils[it] }
}
