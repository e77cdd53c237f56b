package fr.talraria.acemymusic.donnees

import android.content.Context
import android.content.SharedPreferences

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.Normalisation
import fr.talraria.acemymusic.coeur.Rattachement
import fr.talraria.acemymusic.coeur.RattachementEmpreinte
import fr.talraria.acemymusic.coeur.SuggestionsAssociation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

/**
 * Corrélation empreinte→titre : associe automatiquement aux titres aimés les fichiers locaux reconnus
 * par leur empreinte acoustique. Chaque association est mémorisée pour n'être faite qu'une fois, et
 * écrite sous l'application "empreinte".
 */
class AssociationParEmpreinte(private val contexte: Context, private val scope: CoroutineScope) {
    private val app: RadiosApp get() = contexte.getRadios()
    private val prefs: SharedPreferences = contexte.getSharedPreferences("associations-empreinte", Context.MODE_PRIVATE)

    @Volatile private var cle: Any? = null
    @Volatile private var carte: Map<Long, SuggestionsAssociation.Titre> = emptyMap()

    /** Carte empreinte→titre des fichiers, recalculée seulement si la signature des fichiers, le nombre
     *  d'empreintes calculées ou les types de fichiers changent. */
    fun carte(): Map<Long, SuggestionsAssociation.Titre> {
        val depot = DepotEmpreintesAcoustid.de(contexte)
        val clesAmis = app.typesFichiers.longs()
        val signature = Triple(app.locaux.signatureFichiers(), depot.etat.value.calculees, clesAmis)
        // Compared by Triple equality; cle starts null, so the first call always computes.
        if (signature == cle) return carte
        // Fichiers hors des types exclus dont l'empreinte est connue ; le titre n'est retenu que si les tags
        // sont renseignés et diffèrent du nom de fichier.
        val fichiers = app.locaux.fiches.value.values.filter { it.id !in clesAmis }.mapNotNull { fiche ->
            val empreinte = depot.parSignature(fiche.uri, fiche.taille, fiche.modifie)?.brute() ?: return@mapNotNull null
            // Example: a file "Intro.mp3" tagged titre "Intro" is not reliable, so its titre stays
            // null.
            val fiable = fiche.artiste.isNotBlank() && fiche.titre.isNotBlank() && fiche.titre.trim() != fiche.nom.substringBeforeLast('.').trim()
            val titre = if (fiable) SuggestionsAssociation.Titre(fiche.artiste, fiche.titre) else null
            RattachementEmpreinte.FichierEmpreinte(fiche.id, titre, fiche.dureeMs, empreinte)
        }
        carte = RattachementEmpreinte.titresParEmpreinte(fichiers)
        // Written after carte, so a caller whose signature matches the new cle never gets the
        // previous map.
        cle = signature
        return carte
    }

    /** Branche le callback et, au fil de l'eau (debounce), rattache les titres par empreinte. */
    fun demarrer(etat: DepotEtatTitres) {
        etat.parEmpreinte = { carte() }
        scope.launch {
            // Waits for the local files before the first pass.
            app.locaux.pret()
            combine(app.locaux.fiches, DepotEmpreintesAcoustid.de(contexte).etat) { f, e -> f.size to e.calculees }
                .debounce(5_000)
                .collect {
                    // Errors are swallowed so one failing pass does not end the collection; the
                    // next emission runs it again.
                    runCatching {
                        appliquerSures()
                    }
                }
        }
    }

    /** Pour chaque fichier identifié par l'empreinte dont le titre est aimé, non encore traité et sans
     *  association existante, associe le fichier sous l'application "empreinte". */
    fun appliquerSures() {
        val carte = carte()
        if (carte.isEmpty()) return
        val aimes = app.aimes.liste.value.map { Normalisation.cleAime(it.artiste, it.titre) }.toSet()
        // Seconds, not milliseconds, in both the stored mark and the Attente.
        val maintenant = System.currentTimeMillis() / 1000
        carte.forEach { (cle, titre) ->
            val ak = Normalisation.cleAime(titre.artiste, titre.titre)
            if (ak !in aimes) return@forEach
            // The mark is stored before associating, so each liked-title/file pair is tried once,
            // even if the association throws or is later removed.
            if (prefs.contains("$ak|$cle")) return@forEach
            if (app.locaux.associe(titre.artiste, titre.titre) != null) return@forEach
            val fiche = app.locaux.fiche(cle) ?: return@forEach
            prefs.edit().putLong("$ak|$cle", maintenant).apply()
            app.locaux.associerParEmpreinte(Rattachement.Attente(titre.artiste, titre.titre, maintenant, APPLI), fiche)
        }
    }

    companion object { const val APPLI = "empreinte" }
}
