package fr.talraria.acemymusic.protocole

import android.content.Context
import androidx.core.content.ContextCompat
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.contrat.mymusic1.ListeDemandee

/**
 * Ce qu'on fait d'une liste reçue : on la journalise toujours, et on la joue
 * si son contexte le demande. Le démarrage de service est injectable.
 */
class LancerLecture(
        private val contexte: Context,
        private val demarrer: (ListeAJouer) -> Unit = {
            // Démarre le service de lecture au premier plan.
            ContextCompat.startForegroundService(contexte, it.versIntent(contexte))
        },
) : SuiteDeLaListe {

    private val journal = JournalListesRecues(contexte)

    override fun traiter(liste: ListeDemandee, trouves: List<Morceau>) {
        // Every received list is logged first, whether or not it is kept or played.
        journal.traiter(liste, trouves)
        // Une playlist de station est conservée puis notifiée.
        if (liste.contexte == fr.talraria.contrat.mymusic1.Contexte.PLAYLIST_RADIO) {
            val app = contexte.applicationContext as fr.talraria.acemymusic.RadiosApp
            // The reception time is passed in whole seconds, not milliseconds.
            val recue = fr.talraria.acemymusic.coeur.PlaylistRecue.depuis(
                liste, app.musique.morceaux.value, System.currentTimeMillis() / 1000
            )
            fr.talraria.acemymusic.donnees.DepotPlaylistsRecues.de(contexte).garder(recue)
            fr.talraria.acemymusic.donnees.NotificationPlaylist.afficher(contexte, recue)
        }
        if (liste.contexte.joue) {
            // L'URI de chaque morceau vient de la bibliothèque ; une URI vide devient null.
            val app = contexte.applicationContext as fr.talraria.acemymusic.RadiosApp
            demarrer(ListeAJouer.de(liste, trouves) {
                val uri = app.musique.uri(it).toString()
                uri.ifBlank { null }
            })
        }
    }

    /**
     * Joue un mix choisi selon l'humeur de la première radio et l'heure du jour ;
     * ne fait rien quand le mix est vide.
     */
    override fun bibliotheque(liste: ListeDemandee) {
        val app = contexte.applicationContext as fr.talraria.acemymusic.RadiosApp
        val radio = app.maRadios.liste.value.firstOrNull()
        val humeur = radio?.humeur ?: fr.talraria.acemymusic.coeur.HumeurMix.AUTO
        val cal = java.util.Calendar.getInstance()
        // Fractional hour of the day, with double division: 14:30 gives 14 + 30 / 60.0 = 14.5.
        val heure = cal.get(java.util.Calendar.HOUR_OF_DAY) +
                cal.get(java.util.Calendar.MINUTE) / 60.0
        val cible = fr.talraria.acemymusic.coeur.CibleMix.pour(humeur, heure)
        val mix = fr.talraria.acemymusic.coeur.MixAttente.choisir(
            app.musique.morceaux.value,
            { fr.talraria.acemymusic.coeur.ProximiteMix.poids(
                cible, fr.talraria.acemymusic.coeur.ProfilSon(app.locaux.fiche(it.id)?.bpm)) },
            app.typesFichiers.longs(),
        )
        // An empty mix returns before logging, so nothing is logged and no service starts.
        if (mix.isEmpty()) return
        // The mix does not come from the request, so the list is logged with no found tracks.
        journal.traiter(liste, emptyList())
        demarrer(ListeAJouer(
            contexte = liste.contexte,
            libelle = "Mon mix",
            ids = mix.map { it.id },
            titres = mix.map { it.titre },
            artistes = mix.map { it.artiste },
            uris = mix.map { app.musique.uri(it.id).toString() },
        ))
    }
}
