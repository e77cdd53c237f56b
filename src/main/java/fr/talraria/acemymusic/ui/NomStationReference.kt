/*
 * Adapts the view model's station-name lookup into a plain function taking a slug.
 */
package fr.talraria.acemymusic.ui

/** Référence à [MaMusiqueViewModel.nomStation]. */
private class NomStationReference(private val vm: MaMusiqueViewModel) : (String) -> String {
    override fun invoke(slug: String) = vm.nomStation(slug)
}
