package fr.talraria.acemymusic.coeur

import java.time.Year

/**
 * Validation partagée d'une année de sortie.
 *
 * Plancher 1900, plafond « an prochain ». Les deux bornes sont inclusives :
 * <code>[1900, prochain]</code>.
 */
public object Annee {

  /** L'année si elle est plausible (bornes incluses), sinon null :
   *  <code>[1900, prochain]</code>. */
  public fun valide(a: Long?): Int? =
    a?.toInt()?.takeIf { it in 1900..Year.now().value + 1 }

  /** Suffixe <code> (AAAA)</code> concaténé au titre, ou "" si l'année est absente/invalide.
   *  Bornes inclusives 1900..2100. */
  public fun suffixe(a: Int?): String = a?.takeIf { it in 1900..2100 }?.let { " ($it)" }
    .orEmpty()

  /** Libellé lisible : « artiste — titre » (parties vides omises) + suffixe d'année. */
  public fun libelle(artiste: String, titre: String, a: Int?): String =
    listOf(artiste, titre).filter { it.isNotBlank() }.joinToString(" — ") + suffixe(a)
}
