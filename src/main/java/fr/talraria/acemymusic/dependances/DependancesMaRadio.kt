/*
 * Exposes the stored Ma radio entries and their analyses as two read-only properties.
 */
package fr.talraria.acemymusic.dependances

import fr.talraria.acemymusic.donnees.StockMaRadios
import fr.talraria.acemymusic.lecture.AnalysesMaRadio

/** Ma radio et ses analyses. */
interface DependancesMaRadio {
    val maRadios: StockMaRadios
    val analyses: AnalysesMaRadio
}
