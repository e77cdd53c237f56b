package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.coeur.humeur.Humeur

/** Humeur courante avec ses compteurs et ses rangs par identifiant. */
data class InfoHumeur(val humeur: Humeur, val elargi: String?, val nombre: Int, val manque: Int,
                      val rangs: Map<Long, Int> = emptyMap())
