package fr.talraria.acemymusic.donnees

import android.content.Context
import android.net.Uri
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.radios
import fr.talraria.acemymusic.coeur.AppartenanceEmpreinte
import fr.talraria.acemymusic.coeur.AppartenanceGardee
import fr.talraria.acemymusic.coeur.CacheEmpreintes
import fr.talraria.acemymusic.coeur.GroupesGardes
import fr.talraria.acemymusic.coeur.ParutionAcoustid
import fr.talraria.acemymusic.coeur.ParutionGardee
import fr.talraria.acemymusic.coeur.PropositionAcoustid
import fr.talraria.acemymusic.coeur.ResultatAcoustid
import fr.talraria.acemymusic.coeur.SuiviClesAudio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Le lookup des faits d'appartenance, par fichier.
 *
 * Trois caches, gardés 30 jours chacun :
 *	- les propositions AcoustID par clé audio ;
 *	- les parutions et les groupes par MBID.
 * Écritures atomiques, pertes non fatales.
 */
class DepotAppartenance(private val contexte: Context) {

	private val fichier = File(contexte.filesDir, "appartenance-empreintes.json")
	private val fichierParutions = File(contexte.filesDir, "appartenance-parutions.json")
	private val fichierGroupes = File(contexte.filesDir, "appartenance-groupes.json")

	private var cache: Map<String, AppartenanceGardee>? = null
	private var parutions: Map<String, ParutionGardee>? = null
	private var groupes: Map<String, GroupesGardes>? = null

	// Écritures différées : en lot, le cache n'est matérialisé que toutes les
	// ECRIRE_TOUS résolutions.
	private var enAttente = 0
	private val verrou = Mutex()

	private val app: RadiosApp get() = contexte.radios

	/** L'état gardé d'un fichier, sans requête : null si absent ou périmé. */
	suspend fun garde(id: Long): EtatAppartenance.Connu? = withContext(Dispatchers.IO) {
		verrou.withLock {
			val fiche = app.locaux.fiche(id) ?: return@withContext null
			val cleAudio = fiche.cleAudio ?: return@withContext null
			// Stale entries are ignored here, not removed.
			val gardee = cache()[cleAudio]?.takeIf {
				System.currentTimeMillis() - it.le < DUREE_EMPREINTES_MS
			}
			gardee?.let {
				EtatAppartenance.Connu(juger(fiche, it.propositions), it.le, true)
			}
		}
	}

	/** Les propositions gardées d'un lot de clés, récoltées d'une seule passe sous le verrou. */
	suspend fun gardees(cles: Collection<String>): Map<String, List<PropositionAcoustid>> = withContext(Dispatchers.IO) {
		// The clock is read before the lock, so waiting for it never extends an entry's validity.
		val maintenant = System.currentTimeMillis()
		verrou.withLock {
			val gardees = cache()
			cles.mapNotNull { cle ->
				gardees[cle]?.takeIf { maintenant - it.le < DUREE_EMPREINTES_MS }?.let { cle to it.propositions }
			}.toMap()
		}
	}

	/** Les groupes gardés et non périmés, sans aucune requête réseau. */
	suspend fun groupesConnus(): Map<String, List<ParutionAcoustid>> = withContext(Dispatchers.IO) {
		val maintenant = System.currentTimeMillis()
		verrou.withLock {
			groupesGardes().filterValues { maintenant - it.le < DUREE_EMPREINTES_MS }.mapValues { (_, gardees) -> gardees.groupes }
		}
	}

	/** Les groupes d'un enregistrement : cache 30 j, sinon lookup MusicBrainz. */
	suspend fun groupes(mbid: String): List<ParutionAcoustid>? = withContext(Dispatchers.IO) {
		val maintenant = System.currentTimeMillis()
		val gardes = verrou.withLock {
			groupesGardes()[mbid]?.takeIf { maintenant - it.le < DUREE_EMPREINTES_MS }?.groupes
		}
		// The MusicBrainz request runs outside the lock so other callers are not blocked; two
		// concurrent misses for the same mbid may both fetch, and the later write wins.
		gardes ?: run {
			// Without a usable URL the result is empty but nothing is cached.
			val url = AppartenanceEmpreinte.urlGroupes(mbid) ?: return@withContext emptyList()
			val reponse = runCatching { app.musicBrainz.get(url) }.getOrNull() ?: return@withContext null
			// A 404 is cached as an empty list so the mbid is not requested again for 30 days;
			// other failures return null and are not cached, so they are retried next time.
			val groupes = when (reponse.code) {
				404 -> emptyList()
				in 200..299 -> AppartenanceEmpreinte.groupesMusicBrainz(reponse.corps)
				else -> return@withContext null
			}
			verrou.withLock {
				// The qualifier is needed because the local val groupes shadows the property here.
				this@DepotAppartenance.groupes = groupesGardes() + (mbid to GroupesGardes(maintenant, groupes))
				ecrire(fichierGroupes, CacheEmpreintes.ecrireGroupes(groupesGardes(), maintenant))
			}
			groupes
		}
	}

	/** Reporte l'entrée gardée d'une clé audio sur sa nouvelle clé : 1 si le cache a changé, 0 sinon. */
	suspend fun remplacerCle(avant: String, apres: String): Int = withContext(Dispatchers.IO) {
		verrou.withLock {
			val suivi = SuiviClesAudio.cles(cache(), avant, apres, true)
			// Identity, not equality: only the very same map instance counts as unchanged; any new
			// map is written.
			if (suivi === cache()) return@withLock 0
			cache = suivi
			ecrire(fichier, CacheEmpreintes.ecrireAppartenances(suivi, System.currentTimeMillis()))
			1
		}
	}

	/** Matérialise ce qui attend encore. */
	suspend fun enregistrer() = withContext(Dispatchers.IO) {
		verrou.withLock {
			if (enAttente > 0) {
				ecrire(fichier, CacheEmpreintes.ecrireAppartenances(cache(), System.currentTimeMillis()))
				enAttente = 0
			}
		}
	}

	/**
	 * Le moteur complet : empreinte, lookup AcoustID, jugement contre les méta, cache.
	 *
	 * @param lot repousse la matérialisation du cache — l'appelant doit enregistrer en sortie.
	 */
	suspend fun identifier(id: Long, forcer: Boolean = false, lot: Boolean = false): EtatAppartenance = withContext(Dispatchers.IO) {
		val fiche = app.locaux.fiche(id) ?: return@withContext EtatAppartenance.Impossible("Fichier introuvable : relisez la bibliothèque.")
		// garde takes verrou itself, so it is called here before the lock is held; Mutex is not
		// reentrant and calling it under verrou would hang.
		if (!forcer) garde(id)?.let { return@withContext it }

		val depot = DepotEmpreintesAcoustid.de(contexte)
		// La clé partagée est prioritaire ; à défaut, l'empreinte est calculée sur le fichier.
		val empreinte = (fiche.cleAudio?.let { depot.parCle(it) } ?: depot.empreinte(Uri.parse(fiche.uri)))
			?: return@withContext EtatAppartenance.Impossible("Fichier illisible : empreinte impossible.")

		val resultat = depot.chercher(empreinte.duree, empreinte.empreinte, forcer)
		val propositions = when (resultat) {
			is ResultatAcoustid.Trouve -> resultat
			is ResultatAcoustid.SansCle -> return@withContext EtatAppartenance.Impossible(resultat.message)
			is ResultatAcoustid.CleRefusee -> return@withContext EtatAppartenance.Impossible(resultat.message)
			is ResultatAcoustid.TropDeRequetes -> return@withContext EtatAppartenance.Impossible(
				"AcoustID : trop de requêtes, réessayez dans ${resultat.secondes} s."
			)
			is ResultatAcoustid.Erreur -> return@withContext EtatAppartenance.Impossible(resultat.message)
		}
		val maintenant = System.currentTimeMillis()
		verrou.withLock {
			// Without an audio key nothing is cached and enAttente is left untouched.
			fiche.cleAudio?.let { cle ->
				cache = cache() + (cle to AppartenanceGardee(maintenant, propositions.propositions))
				// In batch mode the file is written every ECRIRE_TOUS results; for 60 files,
				// writes happen at 25 and 50, and the last 10 wait for enregistrer.
				if (lot) {
					enAttente++
					if (enAttente >= ECRIRE_TOUS) {
						ecrire(fichier, CacheEmpreintes.ecrireAppartenances(cache(), maintenant))
						enAttente = 0
					}
				} else {
					ecrire(fichier, CacheEmpreintes.ecrireAppartenances(cache(), maintenant))
					enAttente = 0
				}
			}
		}
		EtatAppartenance.Connu(juger(fiche, propositions.propositions), maintenant, propositions.depuisCache)
	}

	private fun juger(fiche: FichierIndexe, propositions: List<PropositionAcoustid>): AppartenanceEmpreinte.Resultat {
		val (artiste, titre) = AppartenanceEmpreinte.identiteIndex(fiche.artiste, fiche.titre, fiche.nom)
		// Null or non-positive durations become null; 215000 ms becomes 215.0 s.
		return AppartenanceEmpreinte.juger(propositions, artiste, titre, fiche.dureeMs?.takeIf { it > 0 }?.let { it / 1000.0 })
	}

	/** Détail d'une parution gardée, ou lookup MusicBrainz mis en cache. */
	suspend fun parution(p: ParutionAcoustid): AppartenanceEmpreinte.InfosParution? = withContext(Dispatchers.IO) {
		val mbid = p.mbid
		val maintenant = System.currentTimeMillis()
		verrou.withLock {
			parutionsGardees()[mbid]?.takeIf { maintenant - it.le < DUREE_EMPREINTES_MS }?.infos
		} ?: run {
			val reponse = runCatching {
				app.musicBrainz.get(AppartenanceEmpreinte.urlParution(p))
			}.getOrNull() ?: return@withContext null
			// As with groups, a 404 is cached as empty details, while an unreadable 2xx body or
			// another code returns null without caching.
			val infos = when (reponse.code) {
				404 -> AppartenanceEmpreinte.InfosParution()
				in 200..299 -> AppartenanceEmpreinte.lireParution(reponse.corps) ?: return@withContext null
				else -> return@withContext null
			}
			verrou.withLock {
				parutions = parutionsGardees() + (mbid to ParutionGardee(maintenant, infos))
				ecrire(fichierParutions, CacheEmpreintes.ecrireParutions(parutionsGardees(), maintenant))
			}
			infos
		}
	}

	/**
	 * Read from disk once, then served from memory; call only under verrou.
	 */
	private fun cache(): Map<String, AppartenanceGardee> = cache ?: CacheEmpreintes.lireAppartenances(
		runCatching { fichier.readText() }.getOrNull()
	).also { cache = it }

	private fun groupesGardes(): Map<String, GroupesGardes> = groupes ?: CacheEmpreintes.lireGroupes(
		runCatching { fichierGroupes.readText() }.getOrNull()
	).also { groupes = it }

	private fun parutionsGardees(): Map<String, ParutionGardee> = parutions ?: CacheEmpreintes.lireParutions(
		runCatching { fichierParutions.readText() }.getOrNull()
	).also { parutions = it }

	// Écriture via un fichier temporaire renommé ensuite.
	private fun ecrire(fichier: File, texte: String): Result<Unit> = runCatching {
		val tmp = File(fichier.parentFile, "${fichier.name}.tmp")
		tmp.writeText(texte)
		// renameTo may fail when the target exists, so the target is deleted and the rename
		// retried; errors are caught into the Result and never thrown.
		if (!tmp.renameTo(fichier)) {
			fichier.delete()
			tmp.renameTo(fichier)
		}
	}

	/**
	 * 30L keeps the product in Long: 2,592,000,000 ms exceeds Int's maximum.
	 */
	companion object {
		/** Durée de validité des entrées gardées. */
		private const val DUREE_EMPREINTES_MS: Long = 30L * 24 * 60 * 60 * 1000

		/** Écriture différée : tous les N fichiers résolus, ou à l'appel d'`enregistrer`. */
		const val ECRIRE_TOUS = 25
	}
}
