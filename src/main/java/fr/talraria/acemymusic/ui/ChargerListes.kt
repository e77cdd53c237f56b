package fr.talraria.acemymusic.ui

import fr.talraria.acemymusic.coeur.ListesAuto

/** Listes chargées via le ViewModel. */
internal suspend fun ChargerListes(vm: MaMusiqueViewModel): List<ListesAuto.Liste> = vm.listes()
