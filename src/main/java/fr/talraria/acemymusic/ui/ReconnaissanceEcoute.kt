package fr.talraria.acemymusic.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.IdentificationExterne
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.FichierIndexe
import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.lecture.LecteurExtrait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reconnaissance d'un fichier par l'écoute de son empreinte (AcoustID), pour l'écran Corriger.
 * Pendant l'écoute, [EtatCorriger.ecoute] vaut « … » ; ensuite il porte le résultat lisible et
 * [EtatCorriger.reconnu] le morceau reconnu (ou null).
 */
object ReconnaissanceCorriger {
    /** Vrai tant qu'une écoute est en cours pour ce brouillon. */
    fun encours(corriger: EtatCorriger): Boolean = corriger.ecoute == "…"

    /** Lance l'écoute dès que le moyen « Reconnaître » est choisi. */
    fun observer(contexte: Context, indexe: FichierIndexe, corriger: EtatCorriger) =
        lancer(getRadios(contexte), indexe, corriger)

    /** Lance l'écoute du fichier ; [apres] reçoit le morceau reconnu, s'il y en a un. */
    fun lancer(
        app: RadiosApp,
        indexe: FichierIndexe,
        corriger: EtatCorriger,
        apres: (DepotCorrections.Reconnu) -> Unit = {},
    ) {
        corriger.ecoute = "…"
        app.portee.launch {
            val r = app.corrections.reconnaitre(indexe)
            launch(Dispatchers.Main) {
                val reconnu = r.getOrNull()
                corriger.reconnu = reconnu
                corriger.ecoute = when {
                    r.isFailure -> "Écoute impossible : ${r.exceptionOrNull()?.message}"
                    reconnu == null -> "Morceau non reconnu."
                    else -> "Reconnu : ${reconnu.artiste} – ${reconnu.titre}"
                }
                if (reconnu != null) apres(reconnu)
            }
        }
    }

    /**
     * Fait jouer l'extrait du fichier (s'il ne joue pas déjà) puis ouvre l'écoute de Google ou
     * Shazam ([bouton]) : son action, ou à défaut l'application elle-même.
     */
    fun lancerExterne(ctx: Context, f: FichierIndexe, bouton: IdentificationExterne.Bouton, app: RadiosApp) {
        if (LecteurExtrait.enCours.value != LecteurExtrait.idFichier(f.id)) {
            LecteurExtrait.basculerFichier(ctx, f.id, f.uri, f.dureeMs)
        }
        val intention = bouton.action?.let { Intent(it) }
            ?: bouton.paquet?.let { ctx.packageManager.getLaunchIntentForPackage(it) }
            ?: return
        ctx.startActivity(intention.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Le moyen « Coller » (Google, Shazam) : le résultat que leur application a laissé dans le
 * presse-papiers est repris dans le champ de collage du brouillon.
 */
object ReconnuEntreprises {
    /** Vrai tant qu'un résultat attend déjà dans le champ de collage. */
    fun encours(corriger: EtatCorriger): Boolean = corriger.collage.isNotBlank()

    /** Reprend le texte du presse-papiers dans le champ de collage, s'il y en a un. */
    fun rechercher(contexte: Context, indexe: FichierIndexe, corriger: EtatCorriger) {
        val presse = contexte.getSystemService(ClipboardManager::class.java) ?: return
        val texte = presse.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(contexte)?.toString()
        if (!texte.isNullOrBlank()) corriger.collage = texte.trim()
    }
}
