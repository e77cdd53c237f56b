package fr.talraria.acemymusic.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.menage.TypeMenage
import fr.talraria.acemymusic.getRadios
import kotlinx.coroutines.delay

/**
 * Écran Nettoyer : la santé de la bibliothèque (choix de la tâche, SanteBibliotheque),
 * ou la tâche choisie avec ses lots (LotAvecApercu).
 */
@Composable
fun OngletMenage(
    menage: TypeMenage? = null,
    lot: String? = null,
) {
    val context = LocalContext.current
    val radios = context.getRadios()
    val fiches by radios.locaux.fiches.collectAsStateWithLifecycle()
    val regrouper by radios.menage.regrouper.collectAsStateWithLifecycle()
    val version by radios.journal.version.collectAsStateWithLifecycle()
    val versionDurees by radios.durees.version.collectAsStateWithLifecycle()

    // Nom de la tâche ouverte, conservé à la rotation ; null (ou un nom inconnu)
    // affiche l'écran de santé.
    var menageNom by rememberSaveable {
        mutableStateOf(menage?.name)
    }

    // Texte saisi sur l'écran de santé, rendu par la tâche à son retour.
    var saisie by remember { mutableStateOf<String?>(null) }

    // Le bilan se recalcule à chaque changement des fiches, du regroupement, du journal
    // ou des durées ; un bilan déjà connu laisse d'abord passer un court délai.
    LaunchedEffect(fiches, regrouper, version, versionDurees) {
        // The first computation, with no bilan yet, runs at once; a key change during the 400 ms
        // wait cancels it.
        if (radios.menage.bilan.value != null) delay(400)
        radios.menage.calculer()
    }
    // L'examen des durées est différé après chaque changement des fiches.
    LaunchedEffect(fiches) {
        // Each new fiches value restarts the 800 ms wait, so a burst of changes gives one
        // examination.
        delay(800)
        radios.durees.examiner()
    }

    // An unknown saved name gives null and so shows the health screen.
    val tache = menageNom?.let { nom -> TypeMenage.entries.firstOrNull { it.name == nom } }
    if (tache == null) {
        SanteBibliotheque(
            saisieInitiale = saisie,
            onOuvrir = { choisie ->
                saisie = null
                menageNom = choisie.name
            },
            onRechercher = { saisie = it },
        )
    } else {
        // Le lot n'est repris que pour la tâche reçue en paramètre.
        LotAvecApercu(tache, if (tache == menage) lot else null) {
            // A null result keeps the earlier search text instead of clearing it.
            if (it != null) saisie = it
            menageNom = null
        }
    }
}

/**
 * La santé de la bibliothèque : les cartes des empreintes, des dossiers vides, des pochettes HD, des
 * propositions fortes et des dossiers suivis, puis celle de la migration et une carte par tâche de
 * ménage, filtrées par la recherche saisie ([saisieInitiale] au départ, chaque frappe rendue à
 * [onRechercher]) ; toucher une carte de tâche l'ouvre.
 */
@Composable
private fun SanteBibliotheque(
    saisieInitiale: String?,
    onOuvrir: (TypeMenage) -> Unit,
    onRechercher: (String) -> Unit,
) {
    val radios = LocalContext.current.getRadios()
    val bilan by radios.menage.bilan.collectAsStateWithLifecycle()
    val examen = radios.menage.examenDoublons.collectAsStateWithLifecycle()
    var saisie by remember(saisieInitiale) { mutableStateOf(saisieInitiale.orEmpty()) }
    val modele = LocalModeleRadios.current
    val message: (String) -> Unit = { modele?.message(it) }
    Grille(300) {
        pleineLargeur {
            OutlinedTextField(
                value = saisie,
                onValueChange = {
                    saisie = it
                    onRechercher(it)
                },
                label = { Text("Rechercher une tâche") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("recherche-sante"),
            )
        }
        item { ItemCarteEmpreintes(message)(this) }
        item { ItemCarteDossiersVides(message)(this) }
        item { ItemCartePochettesHd(message)(this) }
        item { ItemCartePropositionsFortes(message)(this) }
        item { CarteDossiersSuivis() }
        val b = bilan
        if (b == null) {
            pleineLargeur { Text("Calcul…", style = MaterialTheme.typography.bodySmall) }
        } else {
            item { ItemCarteMigration(b, onOuvrir)(this) }
            val types = TypeMenage.entries.filter { saisie.isBlank() || it.libelle.contains(saisie.trim(), ignoreCase = true) }
            items(types, key = { it.name }) { t ->
                // The durations have a card of their own: its counter and the explanation of each case.
                if (t == TypeMenage.DUREES) DureesParMenage(b, t, onOuvrir).Contenu()
                else ItemCarteSante(t, b, onOuvrir, examen)(this)
            }
        }
    }
}
