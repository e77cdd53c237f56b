package fr.talraria.acemymusic.donnees

/** Suite de la chercheuse : renvoie la décision vers le cache, s'il y en a un. */
class ChercherPourCarteSuite(
    private val pochettes: StockPochettes,
    private val artiste: String,
    private val titre: String,
    private val url: String,
) {
    suspend operator fun invoke() {
        // When the cache is null the call is skipped and nothing is decided.
        pochettes.cache?.decider(artiste, titre, url)
    }
}
