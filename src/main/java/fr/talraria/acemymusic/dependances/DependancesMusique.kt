/*
 * Declares, as read-only properties, the whole set of data repositories and services that the
 * music side needs, so code can receive one object of this type instead of each dependency on its
 * own. The interface holds no state or logic. Whichever class implements it decides how each
 * instance is built and whether a property returns the same object on every read.
 */
package fr.talraria.acemymusic.dependances

import fr.talraria.acemymusic.donnees.ClesAudioSuivies
import fr.talraria.acemymusic.donnees.DepotAlbumsComplets
import fr.talraria.acemymusic.donnees.DepotAppartenance
import fr.talraria.acemymusic.donnees.DepotBibliotheque
import fr.talraria.acemymusic.donnees.DepotControlesTags
import fr.talraria.acemymusic.donnees.DepotCorrections
import fr.talraria.acemymusic.donnees.DepotDurees
import fr.talraria.acemymusic.donnees.DepotEtatTitres
import fr.talraria.acemymusic.donnees.DepotIdentificationAuto
import fr.talraria.acemymusic.donnees.DepotLibresDeDroits
import fr.talraria.acemymusic.donnees.DepotLocal
import fr.talraria.acemymusic.donnees.DepotMenage
import fr.talraria.acemymusic.donnees.DepotMigrationRangee
import fr.talraria.acemymusic.donnees.DepotMorceaux
import fr.talraria.acemymusic.donnees.DepotObtenirParPc
import fr.talraria.acemymusic.donnees.DepotPaysArtistes
import fr.talraria.acemymusic.donnees.DepotRangement
import fr.talraria.acemymusic.donnees.DepotRecherchesAuto
import fr.talraria.acemymusic.donnees.DepotRepriseLocale
import fr.talraria.acemymusic.donnees.DepotTagsConnus
import fr.talraria.acemymusic.donnees.DepotTaguerDossier
import fr.talraria.acemymusic.donnees.DepotTransfert
import fr.talraria.acemymusic.donnees.DepotTypesFichiers
import fr.talraria.acemymusic.donnees.ExecutionLots
import fr.talraria.acemymusic.donnees.IndexMusiqueLocale
import fr.talraria.acemymusic.donnees.JournalOperations
import fr.talraria.acemymusic.donnees.MusiqueLocale
import fr.talraria.acemymusic.donnees.PochettesFichiers
import fr.talraria.acemymusic.donnees.PochettesHd
import fr.talraria.acemymusic.donnees.ProvenanceLocale
import fr.talraria.acemymusic.donnees.importation.DepotImport
import fr.talraria.acemymusic.reseau.ClientMusicBrainz

/** Les dépôts et services de la partie Musique. */
interface DependancesMusique {
    val musique: MusiqueLocale
    val importation: DepotImport
    val journal: JournalOperations
    val provenance: ProvenanceLocale
    /**
     * Three properties with similar names have distinct types: musique is a MusiqueLocale, locaux
     * an IndexMusiqueLocale and local (below) a DepotLocal. A change to one of these types does
     * not carry over to the others.
     */
    val locaux: IndexMusiqueLocale
    /**
     * This is the only property whose type comes from the reseau package; every other type here is
     * imported from donnees or its importation subpackage.
     */
    val musicBrainz: ClientMusicBrainz
    val repriseLocale: DepotRepriseLocale
    /**
     * pochettesFichiers and pochettesHd (below) have separate types, and DependancesYouTube adds a
     * third, PochettesYouTube.
     */
    val pochettesFichiers: PochettesFichiers
    val recherchesAuto: DepotRecherchesAuto
    val bibliotheque: DepotBibliotheque
    val libresDeDroits: DepotLibresDeDroits
    val pochettesHd: PochettesHd
    /**
     * Its type is DepotObtenirParPc, not the DepotObtenir that DependancesYouTube exposes as
     * obtenir.
     */
    val obtenirPc: DepotObtenirParPc
    val lots: ExecutionLots
    val transfert: DepotTransfert
    val local: DepotLocal
    val rangement: DepotRangement
    val morceaux: DepotMorceaux
    val etatTitres: DepotEtatTitres
    val identificationAuto: DepotIdentificationAuto
    val corrections: DepotCorrections
    val menage: DepotMenage
    val paysArtistes: DepotPaysArtistes
    val albumsComplets: DepotAlbumsComplets
    val appartenance: DepotAppartenance
    val controles: DepotControlesTags
    val taguerDossier: DepotTaguerDossier
    val migrationRangee: DepotMigrationRangee
    val durees: DepotDurees
    val typesFichiers: DepotTypesFichiers
    val clesAudio: ClesAudioSuivies
    val tagsConnus: DepotTagsConnus
}
