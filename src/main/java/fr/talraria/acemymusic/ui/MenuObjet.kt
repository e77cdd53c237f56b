package fr.talraria.acemymusic.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.acemymusic.getRadios
import fr.talraria.acemymusic.coeur.EtatTitre
import fr.talraria.acemymusic.coeur.FicheBiblio
import fr.talraria.acemymusic.coeur.MenuObjet
import fr.talraria.acemymusic.coeur.RepriseLocale
import fr.talraria.acemymusic.coeur.TitreListe
import fr.talraria.acemymusic.coeur.TitresTechniques
import fr.talraria.acemymusic.donnees.AssociationLocale
import fr.talraria.acemymusic.lecture.EtatLecture
import fr.talraria.acemymusic.lecture.LecteurExtrait
import fr.talraria.acemymusic.ui.humeurs.ActionsHumeur

/** Menu « objet » déroulant : les entrées par groupes, dans l'ordre. */
@Composable
fun MenuObjetDeroulant(
    ouvert: Boolean,
    fermer: () -> Unit,
    groupes: List<List<MenuObjet.Entree>>,
    agir: (MenuObjet.Entree) -> Unit,
    libelle: (MenuObjet.Entree) -> String = { it.libelle },
    actif: (MenuObjet.Entree) -> Boolean = { true },
) {
    DropdownMenu(
        expanded = ouvert,
        onDismissRequest = fermer,
        modifier = Modifier.testTag("menu-objet"),
    ) {
        // Only entries of the SUPPRIMER group are drawn in the error colour, with that group's
        // icon in front.
        val destructif = MenuObjet.Groupe.SUPPRIMER
        // Each group must hold at least one entry, because its first entry supplies the group
        // header; MenuTitre and MenuFichier drop groups that exclusion has emptied.
        groupes.forEachIndexed { i, groupe ->
            val g = groupe.first().groupe
            // Dividers go between groups, never before the first one.
            if (i > 0) HorizontalDivider(Modifier.padding(vertical = 2.dp))
            if (g.libelle.isNotEmpty()) {
                Text(
                    g.libelle,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 12.dp, top = 4.dp),
                )
            }
            groupe.forEach { entree ->
                val rouge = g == destructif
                // The click closes the menu before running the action, so any sheet or dialog the
                // action opens shows with the menu already gone.
                DropdownMenuItem(
                    text = {
                        Text(
                            libelle(entree),
                            color = if (rouge) MaterialTheme.colorScheme.error else Color.Unspecified,
                        )
                    },
                    onClick = { fermer(); agir(entree) },
                    modifier = Modifier.testTag(entree.tag),
                    leadingIcon = if (rouge) {
                        { Icon(Icons.Filled.Delete, null, tint = MaterialTheme.colorScheme.error) }
                    } else null,
                    enabled = actif(entree),
                )
            }
        }
    }
}

@Composable
fun BoutonMenuObjet(
    description: String,
    petit: Boolean,
    ouvrir: () -> Unit,
    tag: String,
) {
    // In the small variant the button is 36 dp and the icon 20 dp; otherwise the default sizes
    // apply.
    IconButton(
        onClick = ouvrir,
        modifier = (if (petit) Modifier.size(36.dp) else Modifier).testTag(tag),
    ) {
        Icon(
            Icons.Filled.MoreVert,
            description,
            if (petit) Modifier.size(20.dp) else Modifier,
        )
    }
}

/** Ferme la page d'informations si l'action part de celle-ci. */
internal fun quitterInformations(depuis: DemandeInfos?) {
    // Only a non-null origin means the action started from the information page, so a menu opened
    // elsewhere leaves that page alone.
    if (depuis != null) Informations.demande.value = null
}

/** Menu complet d'un titre : décline les actions disponibles. */
@Composable
fun MenuTitre(
    artiste: String,
    titre: String,
    e: EtatTitre,
    infos: DemandeInfos,
    /** Transmis à l'ouverture du morceau. */
    cheminFichier: String? = null,
    /** Transmis à la lecture locale du fichier du titre. */
    lectureDirecte: Boolean = true,
    /** Entrées à masquer. */
    exclus: Set<MenuObjet.Entree> = emptySet(),
    petit: Boolean = false,
    /** Appelé avec l'association retirée après une dissociation. */
    surDissocier: (AssociationLocale) -> Unit = {},
) {
    val context = LocalContext.current
    val radios = getRadios(context)
    var ouvert by remember { mutableStateOf(false) }
    var associerOuvert by remember { mutableStateOf(false) }
    var pochetteOuverte by remember { mutableStateOf(false) }
    var autresOuvert by remember { mutableStateOf(false) }
    var lidarrOuvert by remember { mutableStateOf(false) }
    var ajouterAListeOuvert by remember { mutableStateOf(false) }
    val demande = demandeLidarr(artiste, titre)
    val onUriClick = LocalUriHandler.current
    val morceau = rememberOuvertureMorceau(artiste, titre, cheminFichier)
    // Le fichier proposé par l'association suggérée, s'il y en a un.
    val propose = (e as? EtatTitre.AAssocier)?.suggestion?.fichier
    // Le fichier du titre : celui présent, sinon celui proposé.
    val fichier = e.fichierPresent ?: propose
    val humeurQuitter by EtatLecture.humeur.collectAsStateWithLifecycle()
    val telecommande = LocalTelecommande.current
    // humeur is set whenever a mood is being played.
    val objet = MenuObjet.Objet.titre(e, TitresTechniques.releve(infos.stationId), lidarrRegle())
        .copy(
            // Évalué seulement quand le menu est ouvert.
            annulable = ouvert && correctionAnnulable(fichier),
            humeur = humeurQuitter != null,
        )
    val verifie = rememberTagsVerifies(fichier)
    val enCours by LecteurExtrait.enCours.collectAsStateWithLifecycle()
    // Only a proposed file can be playing in the mini-player; an absent proposal always gives
    // false.
    val enEcouteFichier = propose != null && enCours == LecteurExtrait.idFichier(propose)
    // La page d'informations ouverte, s'il y en a une.
    val infosContact = LocalInformations.current
    // Without a file there is no ActionsFichier, and every entry goes straight to the when below.
    // The instance is rebuilt when the file id, the information page, the proposal or the
    // playback choice changes.
    val actionsFichier = fichier?.let {
        remember(it, infosContact, propose, lectureDirecte) {
            ActionsFichier(
                id = it,
                depuis = infosContact,
                c = context,
                ecouter = {
                    if (propose != null) {
                        // Fichier proposé : écoute dans le mini-lecteur.
                        radios.locaux.retrouver(it)?.let { morceau ->
                            LecteurExtrait.basculerFichier(context, morceau.id, morceau.uri, morceau.dureeMs)
                        }
                    } else {
                        // Fichier présent : lecture locale, selon le choix.
                        lireFichierLocal(context, it, lectureDirecte)
                    }
                },
            )
        }
    }
    // Les entrées communes au titre et à son fichier passent d'abord par
    // ActionsFichier ; les actions propres au titre restent ici.
    fun agir(entree: MenuObjet.Entree) {
        // « Écouter la proposition » revient à écouter le fichier.
        if (actionsFichier != null &&
            actionsFichier.agir(
                if (entree == MenuObjet.Entree.ECOUTER_PROPOSE) MenuObjet.Entree.ECOUTER else entree
            )
        ) return
        // Reached only when there is no file or ActionsFichier returned false for the entry;
        // entries it handles never get here.
        when (entree) {
            MenuObjet.Entree.ASSOCIER, MenuObjet.Entree.CHANGER_FICHIER -> {
                associerOuvert = true
            }
            MenuObjet.Entree.POCHETTE -> pochetteOuverte = true
            MenuObjet.Entree.LIDARR -> {
                // Ouvre la page du titre dans Lidarr si un lien existe, sinon le dialogue Lidarr.
                val lien = demande?.let { radios.lidarr.lien(it) }
                // A failed open is swallowed by runCatching and does not fall back to the Lidarr
                // dialog.
                if (lien != null) runCatching { onUriClick.openUri(lien) }
                else lidarrOuvert = true
            }
            MenuObjet.Entree.OBTENIR -> {
                // The information page is closed before handing off to NewPipe.
                quitterInformations(infosContact)
                obtenirDansNewPipe(context, artiste, titre)
            }
            MenuObjet.Entree.OUVRIR_MORCEAU -> morceau.ouvrir()
            // The association that was removed is passed to the caller.
            MenuObjet.Entree.DISSOCIER -> radios.locaux.dissocier(artiste, titre)?.let(surDissocier)
            MenuObjet.Entree.INFORMATIONS -> Informations.ouvrir(infos)
            MenuObjet.Entree.IGNORER -> radios.etatTitres.ignorer(artiste, titre)
            MenuObjet.Entree.AUTRES_VERSIONS -> autresOuvert = true
            MenuObjet.Entree.AJOUTER_A_LISTE -> ajouterAListeOuvert = true
            MenuObjet.Entree.PAS_POUR_HUMEUR -> ActionsHumeur.basculer(radios, artiste, titre)
            // This does nothing when the title has neither a present nor a proposed file.
            MenuObjet.Entree.MIX_A_PARTIR -> fichier?.let {
                ActionsHumeur.mixAPartir(radios, telecommande, it, titre)
            }
            else -> Unit
        }
    }
    // Exclusion is applied inside each group, and groups left empty are dropped, since
    // MenuObjetDeroulant reads the first entry of every group.
    val groupes = MenuObjet.groupes(objet)
        .map { g -> g.filterNot { it in exclus } }
        .filter { it.isNotEmpty() }
    Box {
        // The open state lives here, whereas MenuFichier leaves it to its caller through changer.
        BoutonMenuObjet("Plus pour ce titre", petit, { ouvert = true }, "menu-titre")
        MenuObjetDeroulant(
            ouvert = ouvert,
            fermer = { ouvert = false },
            groupes = groupes,
            agir = ::agir,
            libelle = { entree ->
                when {
                    // « Écouter » devient « Arrêter » si le mini-lecteur joue déjà ce fichier.
                    entree == MenuObjet.Entree.ECOUTER_PROPOSE && enEcouteFichier ->
                        "■ Arrêter l'écoute"
                    // État et action Lidarr sur une seule ligne.
                    entree == MenuObjet.Entree.LIDARR && demande != null ->
                        "${demande.etat.libelle} · Ouvrir dans Lidarr ↗"
                    // L'exclusion de l'humeur est un basculant : le libellé suit l'état.
                    entree == MenuObjet.Entree.PAS_POUR_HUMEUR &&
                        ActionsHumeur.exclu(radios, artiste, titre) ->
                        "↶ Remettre dans cette humeur"
                    else -> libelleControle(entree, verifie)
                }
            },
            // Grisé tant que l'ouverture du morceau est en cours.
            actif = { it != MenuObjet.Entree.OUVRIR_MORCEAU || !morceau.enCours },
        )
    }
    // Le dialogue de l'ouverture du morceau.
    morceau.Dialogue()
    // Les feuilles des actions déléguées à ActionsFichier.
    actionsFichier?.Feuilles()
    if (pochetteOuverte) {
        // This tells the sheet whether the menu was opened from the information page.
        FeuillePochette(artiste, titre, infos.pochette, infosContact != null) { pochetteOuverte = false }
    }
    if (associerOuvert) FeuilleAssocier(artiste, titre) { associerOuvert = false }
    if (autresOuvert) FeuilleAutresVersions(artiste, titre, { autresOuvert = false })
    if (lidarrOuvert) DialogueLidarr(artiste, titre) { lidarrOuvert = false }
    if (ajouterAListeOuvert) FeuilleAjouterAListe(listOf(TitreListe(artiste, titre))) { ajouterAListeOuvert = false }
}

/** Menu complet d'un fichier. [exclus] masque des entrées ; [changer] pilote
 *  l'ouverture depuis l'appelant. */
@Composable
fun MenuFichier(
    f: FicheBiblio,
    ouvert: Boolean,
    changer: (Boolean) -> Unit,
    exclus: Set<MenuObjet.Entree> = emptySet(),
    surRetirer: (() -> Unit)? = null,
    choisirPochette: () -> Unit,
) {
    // Origine de reprise de la lecture, seulement depuis la bibliothèque.
    val origine = if (LocalBibliotheque.current) RepriseLocale.Origine.fichier(f.identite.second) else null
    val context = LocalContext.current
    val (artiste, titre) = f.identite
    val infos = LocalInformations.current
    // The instance is rebuilt only when the file id or the information page changes.
    val actions = remember(f.id, infos) {
        ActionsFichier(
            id = f.id,
            depuis = infos,
            c = context,
            ecouter = { lireFichierLocal(context, f.id, origine = origine) },
        )
    }
    // Évalué seulement quand le menu est ouvert.
    val tagsDejaVerifies = ouvert && correctionAnnulable(f.id)
    val verifie = rememberTagsVerifies(f.id)
    var ajouterAListeOuvert by remember { mutableStateOf(false) }
    val humeurQuitter by EtatLecture.humeur.collectAsStateWithLifecycle()
    val telecommande = LocalTelecommande.current
    fun agir(entree: MenuObjet.Entree) {
        // Shared file actions take precedence; only entries they decline reach the when.
        if (actions.agir(entree)) return
        when (entree) {
            MenuObjet.Entree.POCHETTE -> choisirPochette()
            MenuObjet.Entree.AJOUTER_A_LISTE -> ajouterAListeOuvert = true
            MenuObjet.Entree.INFORMATIONS -> Informations.ouvrir(
                DemandeInfos(artiste, titre, fichier = f.id, onglet = OngletInfos.FICHIER)
            )
            MenuObjet.Entree.RETIRER -> surRetirer?.invoke()
            MenuObjet.Entree.PAS_POUR_HUMEUR -> ActionsHumeur.basculer(getRadios(context), artiste, titre)
            MenuObjet.Entree.MIX_A_PARTIR -> ActionsHumeur.mixAPartir(getRadios(context), telecommande, f.id, titre)
            else -> Unit
        }
    }
    // RETIRER is offered only when a surRetirer callback exists, so the nullable call on that
    // entry never lacks a target when reached from the menu.
    val groupes = MenuObjet.groupes(
        MenuObjet.Objet.FICHIER.copy(retirer = surRetirer != null, annulable = tagsDejaVerifies, humeur = humeurQuitter != null)
    )
        .map { g -> g.filterNot { it in exclus } }
        .filter { it.isNotEmpty() }
    Box {
        // The button is always the small variant and only asks the caller to open the menu.
        BoutonMenuObjet("Plus pour ce fichier", true, { changer(true) }, "menu-fichier")
        MenuObjetDeroulant(
            ouvert = ouvert,
            fermer = { changer(false) },
            groupes = groupes,
            agir = ::agir,
            libelle = { entree ->
                if (entree == MenuObjet.Entree.PAS_POUR_HUMEUR &&
                    ActionsHumeur.exclu(getRadios(context), artiste, titre)
                ) {
                    "↶ Remettre dans cette humeur"
                } else {
                    libelleControle(entree, verifie)
                }
            },
        )
    }
    // Les feuilles des actions déléguées, puis celles propres au menu.
    actions.Feuilles()
    if (ajouterAListeOuvert) FeuilleAjouterAListe(listOf(TitreListe.de(f))) { ajouterAListeOuvert = false }
}

/** Vrai si les tags du fichier [id] sont marqués comme vérifiés. */
@Composable
fun rememberTagsVerifies(id: Long?): Boolean {
    val context = LocalContext.current
    val radios = getRadios(context)
    val verifie by radios.controles.verifies.collectAsStateWithLifecycle()
    val fichiers by radios.locaux.fiches.collectAsStateWithLifecycle()
    // This is false when id is null, when the file is missing from the known fiches, or when
    // verifie.de returns null for it.
    val controle = id != null &&
        fichiers[id]?.let { verifie.de(it) } != null
    return controle
}

/**
 * TAGS_VERIFIES acts as a toggle: once the tags are marked, the entry offers to undo the mark.
 */
fun libelleControle(x: MenuObjet.Entree, verifie: Boolean) =
    if (x == MenuObjet.Entree.TAGS_VERIFIES && verifie) "↶ Tags non vérifiés" else x.libelle

fun basculerTagsVerifies(c: Context, id: Long) {
    val controles = getRadios(c).controles
    // The new mark is the opposite of the current one, and the message is chosen from the old
    // value. With note = false, verifier(id, true) runs and the message says the file leaves the
    // unchecked list.
    val note = controles.verifie(id)
    controles.verifier(id, !note)
    Toast.makeText(
        c,
        if (!note) "Tags vérifiés : le fichier sort des « Non contrôlés »."
        else "Vérification retirée.",
        Toast.LENGTH_SHORT,
    ).show()
}
