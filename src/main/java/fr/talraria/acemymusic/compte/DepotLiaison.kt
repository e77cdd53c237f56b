package fr.talraria.acemymusic.compte

import android.content.Context

import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.ServiceCle
import fr.talraria.acemymusic.coeur.compte.CleDuSite
import fr.talraria.acemymusic.coeur.compte.DiagnosticReconnaissance
import fr.talraria.acemymusic.coeur.compte.EtatCleSite
import fr.talraria.acemymusic.coeur.compte.LiaisonSite
import fr.talraria.acemymusic.donnees.DepotEmpreintesAcoustid
import fr.talraria.acemymusic.donnees.RattrapageAcoustidWorker
import fr.talraria.acemymusic.reseau.Http
import fr.talraria.acemymusic.reseau.Reponse

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * La liaison du téléphone avec le compte du site, et la clé qu'elle débloque.
 *
 * Ce dépôt orchestre ce que [StockLiaison] conserve, ce que les fichiers du cœur décident et ce
 * que [Http] porte jusqu'au site :
 * - [relier] échange pseudonyme et mot de passe contre un jeton, puis demande la clé ;
 * - [recupererCle] va chercher la clé AcoustID en respectant l'échéance notée lors de la
 *   dernière demande, sauf si on la force ;
 * - [delier] prévient le site puis oublie la liaison côté téléphone, même sans réponse du site.
 *
 * ## Le verrou
 *
 * Tout ce qui lit ou écrit jeton, clé et échéance passe par le même `Mutex` : deux récupérations
 * lancées en même temps s'attendent l'une l'autre.
 */
class DepotLiaison(private val context: Context) {

    private val stock = StockLiaison(context)
    private val verrou = Mutex()

    private val _etat = MutableStateFlow(lire())

    /**
     * L'état de la liaison : compte lié, clé reçue, dernière réponse du site, et un envoi en cours.
     */
    val etat: StateFlow<EtatLiaison> = _etat.asStateFlow()

    private fun lire() = EtatLiaison(
        appareil = stock.appareil(),
        cleRecue = stock.cle() != null,
        derniere = stock.derniere()
    )

    /**
     * La clé AcoustID donnée par le site. `null` tant qu'il n'y en a pas eu (liaison absente, ou
     * clé jamais obtenue).
     */
    fun cleAcoustid(): String? = stock.cle()

    /** Le diagnostic de la reconnaissance automatique, branché sur ce que le dépôt a déjà lu. */
    fun diagnostic(): DiagnosticReconnaissance.Diagnostic? {
        // Uses the cached state instead of rereading the stock.
        val etat = _etat.value
        return DiagnosticReconnaissance.de(
            cleLocale = getRadios(context).clesLocales.cle(ServiceCle.ACOUSTID) != null,
            relie = etat.liee,
            cleDuSite = etat.cleRecue,
            dernier = etat.derniere,
        )
    }

    private fun maj(f: EtatLiaison.() -> EtatLiaison) {
        // Rereads the stock so the state matches what is stored, but carries over the current busy
        // flag. Otherwise an update made during relier would clear it early.
        _etat.value = lire().copy(occupe = _etat.value.occupe).f()
    }

    /**
     * Lie ce téléphone au compte du site avec ses identifiants, et rend le message à afficher.
     */
    suspend fun relier(pseudo: String, motDePasse: String, nom: String): String = verrou.withLock {
        _etat.value = _etat.value.copy(occupe = true)
        try {
            val corps = LiaisonSite.corpsEnrolement(pseudo, motDePasse, nom, "2026.11.28.6")
            val reponse = poster(LiaisonSite.SITE + LiaisonSite.ROUTE_ENROLER, corps)
            when (val issue = LiaisonSite.analyserEnrolement(reponse.code, reponse.corps, reponse.retryAfter)) {
                is LiaisonSite.Issue.Refusee -> issue.message
                is LiaisonSite.Issue.Liee -> {
                    stock.lier(issue.jeton, issue.appareil)
                    maj { this }
                    // La clé est demandée aussitôt la liaison faite.
                    val etatCle = demanderCle()
                    "Téléphone relié à votre compte. ${CleDuSite.libelle(etatCle)}"
                }
            }
        } finally {
            // Runs after a refusal, a success or an exception alike, so the busy flag never stays
            // set.
            _etat.value = lire().copy(occupe = false)
        }
    }

    /**
     * Va chercher la clé AcoustID auprès du site.
     *
     * Tant que l'échéance notée n'est pas passée et que [forcer] est faux, rend le dernier état
     * connu sans interroger le site.
     *
     * `null` quand aucun jeton n'a été obtenu.
     */
    suspend fun recupererCle(forcer: Boolean = false): EtatCleSite? = verrou.withLock {
        stock.jeton() ?: return@withLock null
        // Before the deadline, returns the stored last state without a network call.
        if (!forcer && System.currentTimeMillis() < stock.prochaine()) return@withLock stock.derniere()
        demanderCle()
    }

    /** Demande la clé au site, puis note l'état obtenu et l'échéance de la prochaine demande. */
    private suspend fun demanderCle(): EtatCleSite {
        // Runs only with the lock already held by relier or recupererCle. Mutex is not reentrant,
        // so calling recupererCle from here would suspend forever.
        val appareil = stock.appareil()
        val jeton = stock.jeton()
        val maintenant = System.currentTimeMillis()
        val etat = when {
            appareil == null || jeton == null -> EtatCleSite.SansCompte
            // Without AcoustID rights and without "audd" among the rights, the site is not asked
            // at all.
            !appareil.peutLireAcoustid && "audd" !in appareil.droits -> EtatCleSite.DroitManquant
            else -> {
                val reponse = lireCle(jeton)
                CleDuSite.analyser(reponse.code, reponse.corps, reponse.retryAfter)
            }
        }
        val obtenue = etat is EtatCleSite.Obtenue
        // Only an obtained key is stored. Indisponible keeps the key already received, and every
        // other state, including SansCompte and DroitManquant, erases it.
        when {
            etat is EtatCleSite.Obtenue -> stock.noterCle(etat.cle)
            // Une indisponibilité passagère garde la clé déjà reçue.
            etat !is EtatCleSite.Indisponible -> stock.noterCle(null)
        }
        stock.noterDemande(etat, CleDuSite.redemanderApres(etat, maintenant))
        maj { this }
        // Une clé obtenue relance le rattrapage des empreintes AcoustID.
        if (obtenue) RattrapageAcoustidWorker.planifier(context)
        return etat
    }

    /**
     * Le téléphone se déconnecte du compte.
     *
     * Le site est prévenu d'abord ; la liaison est ensuite oubliée côté téléphone, qu'il ait
     * répondu ou non.
     */
    suspend fun delier(): String = verrou.withLock {
        val jeton = stock.jeton()
        // A network failure becomes a null response, and so contact code 0, instead of an
        // exception.
        val reponse = jeton?.let { runCatching { Http.postJson(LiaisonSite.SITE + LiaisonSite.ROUTE_DELIER, "{}", it) }.getOrNull() }
        // 401/403 : la liaison est déjà levée côté site.
        val contact = reponse?.code ?: 0
        // The link is forgotten locally whatever the site answered, so unlinking never fails on
        // the phone.
        stock.oublier()
        maj { this }
        when {
            // 2xx means the site removed the device, and 401 or 403 mean it no longer knows this
            // token. Anything else, including 0, asks the user to remove it on the site.
            contact in 200..299 || contact == 401 || contact == 403 -> "Téléphone délié de votre compte."
            else -> "Téléphone délié. Le site n'a pas répondu : pensez à retirer cet appareil depuis le site (Mon compte › Appareils et clés)."
        }
    }

    /**
     * Envoie [corps] à [url] si le cœur autorise cette adresse ; sinon rend une réponse vide de
     * code 0.
     */
    private suspend fun poster(url: String, corps: String): Reponse = when {
        // A refused address yields code 0, which the core analyses like an unanswered request.
        LiaisonSite.adresseAutorisee(url) -> Http.postJson(url, corps)
        else -> Reponse(0, "")
    }

    /**
     * Lit la clé AcoustID sur le site avec le jeton de liaison, si le cœur autorise l'adresse ;
     * sinon rend une réponse vide de code 0.
     */
    private suspend fun lireCle(jeton: String): Reponse = when {
        LiaisonSite.adresseAutorisee(LiaisonSite.SITE + LiaisonSite.ROUTE_ACOUSTID) ->
            Http.get(LiaisonSite.SITE + LiaisonSite.ROUTE_ACOUSTID, jeton = jeton)
        else -> Reponse(0, "")
    }

    /**
     * Au lancement, si le téléphone est relié : relever la clé quand son échéance est passée, puis
     * relancer le rattrapage si une clé est disponible. Un téléphone jamais lié ne fait rien.
     */
    suspend fun auLancement() {
        // Without a token, nothing is fetched and no backfill is scheduled.
        if (stock.jeton() == null) return
        recupererCle(forcer = false)
        // Schedules the backfill even when the deadline skipped the fetch, as long as some key is
        // available.
        if (DepotEmpreintesAcoustid.de(context).cleDisponible()) {
            RattrapageAcoustidWorker.planifier(context)
        }
    }
}
