package fr.talraria.acemymusic.donnees

import android.content.Context
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.CandidatsAssociation
import fr.talraria.acemymusic.coeur.EtatTitre
import fr.talraria.acemymusic.coeur.Manquants
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.Rattachement
import fr.talraria.acemymusic.coeur.SuggestionsAssociation
import fr.talraria.acemymusic.coeur.TraitementParLots
import fr.talraria.acemymusic.coeur.menage.Operation
import fr.talraria.acemymusic.getRadios
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * État des titres voulus (aimés, validés) face aux fichiers locaux : associé,
 * à associer (suggestions), en attente, à obtenir. Tient les fichiers écartés
 * pour un titre, les titres ignorés et les attentes, calcule les manquants et
 * porte les associations faites depuis l'interface, avec leur annulation.
 */
class DepotEtatTitres(private val contexte: Context, private val portee: CoroutineScope) {

    internal val app: RadiosApp get() = contexte.getRadios()
    private val prefs = contexte.getSharedPreferences("etat-titres", Context.MODE_PRIVATE)

    /** Un fichier écarté pour un titre ; [cle] (clé audio) le retrouve si son id change. */
    @Serializable
    data class Refus(val id: Long, val cle: String? = null)

    /** Carte empreinte → titre, branchée par [AssociationParEmpreinte]. */
    @Volatile
    var parEmpreinte: () -> Map<Long, SuggestionsAssociation.Titre> = { emptyMap() }

    private val _attentes = MutableStateFlow<List<Rattachement.Attente>>(emptyList())
    private val _refus = MutableStateFlow(lireRefus())
    private val _ignores = MutableStateFlow(prefs.getStringSet(IGNORES, null)?.toSet() ?: emptySet())
    private val _compteur = MutableStateFlow(0)

    internal val _manquants = MutableStateFlow(Manquants.Etat.VIDE)
    val manquants: StateFlow<Manquants.Etat> = _manquants.asStateFlow()

    /** Change dès que l'un des états dont dépend l'état d'un titre change. */
    val version: StateFlow<Int> by lazy {
        versionEmpreinte(
            app.locaux.index,
            app.locaux.fiches,
            _compteur,
            app.corrections.entrees,
            versionTriplet(_attentes, _refus.map { r -> r.mapValues { e -> e.value.map { it.id }.toSet() } }, _ignores),
        ).stateIn(portee, SharingStarted.Eagerly, 0)
    }

    /** États complets déjà calculés, pour la version [versionCache]. */
    private val cache = ConcurrentHashMap<String, Pair<SuggestionsAssociation.Titre, EtatTitre>>()
    @Volatile private var versionCache = Int.MIN_VALUE
    @Volatile private var index: Pair<Map<Long, FichierIndexe>, SuggestionsAssociation.Index>? = null

    /** Association remplacée par [associer], par clé de titre, pour [annulerAssociation]. */
    private val avants: MutableMap<String, AssociationLocale?> = java.util.Collections.synchronizedMap(HashMap())
    /** Renommages faits après une association, par clé de titre. */
    private val renommages = ConcurrentHashMap<String, List<Operation>>()

    init {
        portee.launch(Dispatchers.Default) {
            app.locaux.pret()
            relireAttentes()
            launch { app.locaux.index.collect(CollecteurAttentes(this@DepotEtatTitres)) }
            launch { app.locaux.fiches.collect { completer(this@DepotEtatTitres, it) } }
            ManquantsSurveillance(this@DepotEtatTitres)(this)
        }
    }

    /** État complet du titre (candidats compris), gardé jusqu'au prochain changement de [version]. */
    fun etat(artiste: String, titre: String): EtatTitre {
        etatConnu(artiste, titre)?.let { return it }
        val v = version.value
        val e = calculer(artiste, titre, complet = true)
        if (v != versionCache) { cache.clear(); versionCache = v }
        cache[Normalisation.cleAime(artiste, titre)] = SuggestionsAssociation.Titre(artiste, titre) to e
        return e
    }

    /** L'état déjà calculé pour la version courante, sinon null. */
    fun etatConnu(artiste: String, titre: String): EtatTitre? =
        if (versionCache == version.value) cache[Normalisation.cleAime(artiste, titre)]?.second else null

    /** L'état sans le détail des candidats : de quoi afficher la carte. */
    fun etatRapide(artiste: String, titre: String): EtatTitre = calculer(artiste, titre, complet = false)

    private fun calculer(artiste: String, titre: String, complet: Boolean): EtatTitre {
        val locaux = app.locaux
        val cle = Normalisation.cleAime(artiste, titre)
        val fichier = locaux.fichier(artiste, titre)?.let { it to locaux.sourceDe(artiste, titre, it) }
        val entrees = app.corrections.entrees.value
        val maintenant = maintenantS()
        val attente = Rattachement.actives(_attentes.value, maintenant).firstOrNull { it.cle == cle }
        val sugs by lazy { suggestions(artiste, titre) }
        val e = EtatTitre.calculer(
            fichier,
            { id -> entrees[id]?.enFile == true },
            attente?.let { it.depuis to it.appli },
            { sugs },
        )
        if (!complet || e !is EtatTitre.AAssocier) return e
        val fichiers = indexCourant().fichiers
        val candidats = sugs.mapNotNull { s ->
            fichiers[s.fichier]?.let { f ->
                CandidatsAssociation.Candidat(s, CandidatsAssociation.presenter(artiste, titre, 0L, f, s))
            }
        }
        val (presentations, plusieurs) = CandidatsAssociation.departager(0L, candidats.map { it.presentation })
        val departages = candidats.zip(presentations) { c, p -> c.copy(presentation = p) }
        return e.copy(candidats = CandidatsAssociation.classer(departages), plusieursVersions = plusieurs)
    }

    /** Les fichiers proposés pour le titre, les plus sûrs d'abord, hors fichiers écartés. */
    fun suggestions(artiste: String, titre: String, max: Int = 5): List<SuggestionsAssociation.Suggestion> {
        val maintenant = maintenantS()
        return SuggestionsAssociation.pour(
            artiste, titre, indexCourant(),
            empreintes = runCatching { parEmpreinte() }.getOrDefault(emptyMap()),
            attentes = Rattachement.actives(_attentes.value, maintenant),
            refuses = _refus.value[Normalisation.cleAime(artiste, titre)].orEmpty().map { it.id }.toSet(),
            maintenantS = maintenant,
            max = max,
        )
    }

    /** Index des suggestions, refait seulement quand la carte des fichiers change. */
    private fun indexCourant(): SuggestionsAssociation.Index {
        val fiches = app.locaux.fiches.value
        index?.takeIf { it.first === fiches }?.let { return it.second }
        val nouveau = SuggestionsAssociation.Index(fiches.mapValues { (_, f) ->
            SuggestionsAssociation.Fichier(f.id, f.artiste, f.titre, f.nom, f.dossier, f.dureeMs, f.modifie)
        })
        index = fiches to nouveau
        return nouveau
    }

    /**
     * Associe au titre le fichier de la suggestion ; [confirme] (choix de
     * l'utilisateur après écoute) la rend sûre. Rend l'association faite.
     */
    fun associer(
        artiste: String,
        titre: String,
        suggestion: SuggestionsAssociation.Suggestion,
        confirme: Boolean = false,
    ): AssociationLocale {
        val locaux = app.locaux
        val cle = Normalisation.cleAime(artiste, titre)
        val fiche = locaux.fiche(suggestion.fichier)
        val uri = fiche?.uri ?: app.musique.uri(suggestion.fichier).toString()
        val confiance = if (confirme) SuggestionsAssociation.Confiance.SURE.code else suggestion.confiance.code
        avants[cle] = locaux.associationDe(artiste, titre)
        renommages.remove(cle)
        locaux.associerUri(artiste, titre, uri, source = suggestion.source.code, confiance = confiance)
        _compteur.update { it + 1 }
        return AssociationLocale(
            cle, uri, maintenantS(), confiance = confiance, source = suggestion.source.code,
            cleAudio = fiche?.cleAudio, dureeMs = fiche?.dureeMs?.takeIf { it > 0 },
        )
    }

    /** Associe par lots les titres à associer des [classes] (voir [associerParLots]). */
    suspend fun associerParLots(
        classes: List<Manquants.Classe>,
        surs: Boolean,
        progression: (TraitementParLots.Progression) -> Unit,
    ): Int = fr.talraria.acemymusic.donnees.associerParLots(this, classes, surs, progression)

    /** Note les renommages faits dans la foulée de l'association du titre, pour les annuler avec elle. */
    fun noterRenommage(artiste: String, titre: String, lot: List<Operation>) {
        renommages[Normalisation.cleAime(artiste, titre)] = lot
    }

    /**
     * Annule une association (ou une dissociation) : remet l'association d'avant,
     * puis les noms d'avant si des renommages ont suivi ; [fini] reçoit faux si
     * les noms n'ont pas pu être remis.
     */
    fun annulerAssociation(artiste: String, titre: String, association: AssociationLocale?, fini: (Boolean) -> Unit) {
        val locaux = app.locaux
        val cle = Normalisation.cleAime(artiste, titre)
        // The association made here is undone by putting back the one it replaced; any other
        // (for instance one just removed) is put back as it was.
        val avant = if (avants.containsKey(cle) && locaux.associe(artiste, titre) == association?.uri) avants.remove(cle)
        else association
        locaux.retablir(artiste, titre, avant)
        _compteur.update { it + 1 }
        val serie = renommages.remove(cle)
        if (serie.isNullOrEmpty()) {
            fini(true)
            return
        }
        portee.launch(Dispatchers.IO) { fr.talraria.acemymusic.donnees.annulerAssociation(this@DepotEtatTitres, serie, fini) }
    }

    /** Écarte [fichier] des propositions du titre. */
    fun refuser(artiste: String, titre: String, fichier: Long) {
        val cle = Normalisation.cleAime(artiste, titre)
        val refus = Refus(fichier, app.locaux.fiche(fichier)?.cleAudio)
        changerRefus { r -> r + (cle to (r[cle].orEmpty().filter { it.id != fichier } + refus)) }
    }

    /** Rend aux propositions du titre les [fichiers] écartés. */
    fun retablirRefus(artiste: String, titre: String, fichiers: List<Long>) {
        val cle = Normalisation.cleAime(artiste, titre)
        changerRefus { r ->
            val reste = r[cle].orEmpty().filter { it.id !in fichiers }
            if (reste.isEmpty()) r - cle else r + (cle to reste)
        }
    }

    /** Donne aux fichiers écartés leur clé audio, et suit par cette clé ceux dont l'id a changé. */
    fun completerClesRefus() {
        val fiches = app.locaux.fiches.value
        if (fiches.isEmpty()) return
        val parCle by lazy { fiches.values.filter { it.cleAudio != null }.associateBy { it.cleAudio } }
        changerRefus { r ->
            r.mapValues { (_, l) ->
                l.map { refus ->
                    val fiche = fiches[refus.id]
                    when {
                        fiche != null && refus.cle == null && fiche.cleAudio != null -> refus.copy(cle = fiche.cleAudio)
                        fiche == null && refus.cle != null -> parCle[refus.cle]?.let { refus.copy(id = it.id) } ?: refus
                        else -> refus
                    }
                }.distinctBy { it.id }
            }
        }
    }

    /** Reporte la clé audio [avant] devenue [apres] sur les fichiers écartés ; rend le nombre d'écarts touchés. */
    fun remplacerCle(avant: String, apres: String): Int {
        val n = _refus.value.values.sumOf { l -> l.count { it.cle == avant } }
        if (n > 0) changerRefus { r -> r.mapValues { (_, l) -> l.map { if (it.cle == avant) it.copy(cle = apres) else it } } }
        return n
    }

    /** Met fin à l'attente du titre. */
    fun finAttente(artiste: String, titre: String) {
        val cle = Normalisation.cleAime(artiste, titre)
        _attentes.update { l -> l.filter { it.cle != cle } }
        portee.launch(Dispatchers.IO) {
            runCatching { app.local.finAttente(cle) }
            relireAttentes()
        }
    }

    /** Relit les attentes encore vivantes. */
    fun relireAttentes() {
        val depuis = maintenantS() - Rattachement.DUREE_S
        runCatching { app.local.attentes(depuis) }.getOrNull()?.let { l ->
            _attentes.value = l.map { Rattachement.Attente(it.artiste, it.titre, it.depuis, it.appli) }
        }
    }

    /** Sort le titre des manquants. */
    fun ignorer(artiste: String, titre: String) = changerIgnores { it + Normalisation.cleAime(artiste, titre) }

    /** Remet le titre dans les manquants. */
    fun nePlusIgnorer(artiste: String, titre: String) = changerIgnores { it - Normalisation.cleAime(artiste, titre) }

    /** Le titre (artiste, titre) auquel le fichier [id] est proposé, s'il l'est. */
    fun titrePropose(id: Long): Pair<String, String>? {
        _manquants.value.aAssocier.firstOrNull { (it.etat as? EtatTitre.AAssocier)?.suggestion?.fichier == id }
            ?.let { return it.voulu.artiste to it.voulu.titre }
        return cache.values.firstOrNull { (_, e) -> (e as? EtatTitre.AAssocier)?.suggestion?.fichier == id }
            ?.first?.let { it.artiste to it.titre }
    }

    /** Les titres aimés ou validés qui ressemblent au fichier [idFichier], les plus sûrs d'abord. */
    suspend fun titresPour(idFichier: Long): List<Pair<SuggestionsAssociation.Titre, SuggestionsAssociation.Suggestion>> =
        withContext(Dispatchers.Default) {
            val f = app.locaux.fiche(idFichier) ?: return@withContext emptyList()
            val fichier = SuggestionsAssociation.Fichier(f.id, f.artiste, f.titre, f.nom, f.dossier, f.dureeMs, f.modifie)
            val titres = app.aimes.liste.value.map { SuggestionsAssociation.Titre(it.artiste, it.titre) } +
                runCatching { app.local.valides() }.getOrDefault(emptyList()).map { SuggestionsAssociation.Titre(it.artiste, it.titre) }
            SuggestionsAssociation.titresPour(
                fichier, titres, runCatching { parEmpreinte()[idFichier] }.getOrNull(),
            )
        }

    /**
     * Les manquants : titres aimés et validés (hors ignorés) classés par état.
     * Cette appli ne reçoit pas l'historique des radios favorites : aucun titre
     * « entendu » n'entre dans le périmètre.
     */
    internal suspend fun calculerManquants(): Manquants.Etat = withContext(Dispatchers.Default) {
        val aimes = app.aimes.liste.value.map {
            Manquants.Voulu(it.artiste, it.titre, it.stationNom.ifBlank { null }, it.le, Manquants.Origine.AIME)
        }
        val valides = runCatching { app.local.valides() }.getOrDefault(emptyList()).map {
            Manquants.Voulu(it.artiste, it.titre, it.station.ifBlank { null }, it.le, Manquants.Origine.VALIDE)
        }
        val depuis = maintenantS() - Manquants.JOURS_ENTENDUS * 86_400L
        val voulus = Manquants.perimetre(aimes, valides, emptyList(), emptySet(), _ignores.value, depuis)
        Manquants.classer(voulus) { etat(it.artiste, it.titre) }
    }

    @Synchronized
    private fun changerRefus(f: (Map<String, List<Refus>>) -> Map<String, List<Refus>>) {
        val avant = _refus.value
        val apres = f(avant)
        if (apres == avant) return
        _refus.value = apres
        prefs.edit().putString(REFUS, Json.encodeToString(SERIALISEUR, apres)).apply()
    }

    @Synchronized
    private fun changerIgnores(f: (Set<String>) -> Set<String>) {
        _ignores.value = f(_ignores.value)
        prefs.edit().putStringSet(IGNORES, _ignores.value).apply()
    }

    private fun lireRefus(): Map<String, List<Refus>> =
        prefs.getString(REFUS, null)?.let { runCatching { Json.decodeFromString(SERIALISEUR, it) }.getOrNull() }
            ?: emptyMap()

    private fun maintenantS(): Long = System.currentTimeMillis() / 1000

    private companion object {
        const val REFUS = "refus"
        const val IGNORES = "ignores"
        val SERIALISEUR = MapSerializer(String.serializer(), ListSerializer(Refus.serializer()))
    }
}
