package fr.talraria.acemymusic.dependances

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.donnees.StockMaRadios
import fr.talraria.acemymusic.lecture.AnalysesMaRadio

/**
 * Mes Radios et leurs analyses, construites à la première demande depuis [Porteur.app].
 */
internal class ConteneurMaRadio(private val p: Porteur) : DependancesMaRadio {

    private val app: RadiosApp get() = p.app

    /**
     * Built once on first access, from whatever app the porteur holds then.
     */
    override val maRadios: StockMaRadios by lazy { StockMaRadios(app) }
    override val analyses: AnalysesMaRadio by lazy { AnalysesMaRadio(app) }
}
