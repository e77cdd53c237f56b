package fr.talraria.acemymusic.coeur

/**
 * Une période : sa durée en secondes et son libellé.
 */
enum class Periode(val secondes: Long, val libelle: String) {
 JOUR(86_400L, "24 h"),
 SEMAINE(604_800L, "7 jours"),
 /**
  * MOIS is a fixed 30 × 86 400 s, not a calendar month.
  */
 MOIS(2_592_000L, "30 jours")
}
