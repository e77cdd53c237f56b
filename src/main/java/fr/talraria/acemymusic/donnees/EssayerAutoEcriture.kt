package fr.talraria.acemymusic.donnees

/** Enregistre l'index des pochettes auto. */
class EssayerAutoEcriture(private val pochettes: StockPochettes) { suspend operator fun invoke() = pochettes.ecrireAuto() }
