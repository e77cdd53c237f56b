package fr.talraria.acemymusic.donnees

import androidx.room.Entity
import androidx.room.PrimaryKey
import fr.talraria.acemymusic.coeur.AnalyseSon

/**
 * Une ligne de la table `analyses_son`: une analyse du son d'un morceau, rangée par clé.
 */
@Entity(tableName = "analyses_son")
data class AnalyseSonLocale(
    @PrimaryKey val cle: String,
    /** Code du morceau (null tant qu'on ne l'a pas); décodé par [resultat]. */
    val code: String? = null,
    val version: Int = 0,
    /** Niveau intégré mesuré; null = pas encore mesuré. */
    val lufs: Double? = null,
    /** Niveau de crête; null = pas encore mesuré. */
    val crete: Double? = null,
    /** Durée du fichier (ms). */
    val dureeMs: Long? = null,
    /** D'où vient cette mesure : [ORIGINE_APPAREIL], [ORIGINE_PC] ou [ORIGINE_SITE]. */
    val origine: String = ORIGINE_APPAREIL,
    /** Quand la ligne a été posée. */
    val le: Long = 0L,
    /** True = le site connaît déjà ce morceau. */
    val siteConnu: Boolean = false,
    /** Quand le site a été interrogé pour la dernière fois. */
    val siteDemandeLe: Long = 0L,
    /** True = le PC connaît ce morceau. */
    val pcConnu: Boolean = false,
    /** Compteur d'échecs. */
    val echecs: Int = 0,
    /** Paliers d'analyse appliqués à la ligne (0 = rien de lu). */
    val sv: Int = 0,
    val dv: Int = 0,
    val tv: Int = 0,
    /** Tempo (BPM); null = pas encore lu. */
    val bpm: Double? = null,
    /** Confiance de la lecture de tempo; null = pas encore lue. */
    val bpmConfiance: Double? = null,
    /** Durée audio réelle du fichier (ms); null = pas encore relevée. */
    val dureeReelleMs: Long? = null,
    /** True = rien à signaler sur la durée du fichier. */
    val dureeRas: Boolean = false,
) {
    /**
     * Recomputed from code on every read. It has no backing field, so Room stores no column for
     * it.
     */
    val resultat: AnalyseSon.Resultat? get() = AnalyseSon.decoder(code)

    companion object {
        // These strings are what the origine column holds. Renaming one leaves rows already
        // written under the old value unmatched.
        const val ORIGINE_APPAREIL = "appareil"
        const val ORIGINE_PC = "pc"

        /** Mesure venue du site. */
        const val ORIGINE_SITE = "site"
    }
}
