package fr.talraria.acemymusic.donnees

/** Complète les clés des refus à chaque valeur émise par l'index. */
internal suspend fun `completer`(
    titres: DepotEtatTitres,
    @Suppress("UNUSED_PARAMETER") index: `Map`<`Long`, `FichierIndexe`>,
) {
    // The index contents are unused; any new index value reruns refusal key completion.
    titres.completerClesRefus()
}
