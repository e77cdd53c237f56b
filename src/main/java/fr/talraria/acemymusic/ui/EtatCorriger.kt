/*
 * Holds mutable screen state as Compose snapshot state. Each property is backed by mutableStateOf,
 * so any composable that reads a property recomposes when code elsewhere assigns it. The class has
 * no methods and enforces no order or consistency between fields, so whoever owns an instance
 * decides how they change together.
 */
package fr.talraria.acemymusic.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.talraria.acemymusic.coeur.ChampTag
import fr.talraria.acemymusic.coeur.ChoixTags
import fr.talraria.acemymusic.coeur.EtapesCorriger
import fr.talraria.acemymusic.coeur.PropositionTags
import fr.talraria.acemymusic.coeur.ResultatTags
import fr.talraria.acemymusic.coeur.TagsConnus
import fr.talraria.acemymusic.coeur.menage.Operation
import fr.talraria.acemymusic.donnees.DepotCorrections

/**
 * Every property starts empty (null, false or an empty string), except renommer and
 * empreinteDansFichier, which start true.
 */
class EtatCorriger {
    var lecture: DepotCorrections.Lecture? by mutableStateOf(null)
    var choix: ChoixTags? by mutableStateOf(null)
    var resultat: ResultatTags? by mutableStateOf(null)
    var recherche by mutableStateOf(false)
    var comparee: PropositionTags? by mutableStateOf(null)
    var message: String? by mutableStateOf(null)
    var occupe by mutableStateOf(false)
    var saisie: ChampTag? by mutableStateOf(null)
    var confirmer: String? by mutableStateOf(null)
    var renommer by mutableStateOf(true)
    var empreinteDansFichier by mutableStateOf(true)
    /**
     * A nullable Boolean gives three states, so null stays distinct from an explicit false.
     */
    var ranger: Boolean? by mutableStateOf<Boolean?>(null)
    /**
     * Assign a whole new list to notify readers, because the state tracks the assigned value, not
     * changes made inside it.
     */
    var corbeille: List<Operation>? by mutableStateOf<List<Operation>?>(null)
    var reconnu: DepotCorrections.Reconnu? by mutableStateOf<DepotCorrections.Reconnu?>(null)
    var ecoute: String? by mutableStateOf<String?>(null)
    /**
     * Starts as an empty string rather than null, so readers need no null check.
     */
    var collage by mutableStateOf("")
    var intention: IntentionCorriger? by mutableStateOf<IntentionCorriger?>(null)
    var onglet: PanneauCorriger? by mutableStateOf<PanneauCorriger?>(null)
    var chercheArtiste: String? by mutableStateOf<String?>(null)
    var chercheTitre: String? by mutableStateOf<String?>(null)
    var etape: EtapesCorriger.Etape? by mutableStateOf<EtapesCorriger.Etape?>(null)
    var moyen: EtapesCorriger.Moyen? by mutableStateOf<EtapesCorriger.Moyen?>(null)
    var avance by mutableStateOf(false)
    var pochetteLocale: PochetteLocale? by mutableStateOf(null)
    var auto: TagsConnus? by mutableStateOf(null)
}
