package fr.talraria.acemymusic.lecture

import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.CibleMix
import fr.talraria.acemymusic.coeur.HumeurMix
import fr.talraria.acemymusic.coeur.Morceau
import fr.talraria.acemymusic.coeur.ProfilSon
import java.util.Calendar

class ProfilSonMorceau(private val radios: RadiosApp) {

    /** Le profil de son d'un morceau, sur ce qu'on en sait localement ; null si rien. Le BPM
     *  mesuré prime, puis celui des analyses, puis celui du fichier indexé. Les genres : celui du
     *  type de fichier, puis ceux des tags connus. */
    fun de(m: Morceau): ProfilSon? {
        val local = radios.locaux.fiche(m.id)
        val mesure = radios.local.analysesSon.de(local?.cleAudio)
        val bpm = mesure?.bpm ?: radios.analyses.de(m)?.bpm ?: local?.bpm
        // The file-type genre comes first, then tag genres. distinct keeps the first occurrence.
        val genres = (listOfNotNull(radios.typesFichiers.genreDe(m.id)) +
            radios.tagsConnus.de(m.id)?.genres.orEmpty()).distinct()
        // Pas de profil sans information.
        return ProfilSon(bpm, mesure?.attaque, genres).takeIf {
            it.bpm != null || it.attaque != null || it.genres.isNotEmpty()
        }
    }

    /** La cible sonore de l'humeur servie à cette heure précise. */
    fun cible(humeur: HumeurMix): CibleMix =
        CibleMix.pour(humeur, heureLocale())

    /** L'heure décimale du lieu (6,5 = 6 h 30) — l'entrée des courbes de la cible. */
    private fun heureLocale(): Double {
        val c = Calendar.getInstance()
        // Example: 18:45 gives 18 + 45/60 = 18.75. Seconds are ignored, and the hour comes from
        // the device's default time zone.
        return c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0
    }
}
