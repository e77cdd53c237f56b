package fr.talraria.contrat.mymusic1

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class Manifeste(
    /** Libellé du protocole, pas la version du schéma de la base. */
    val contrat: String = "mymusic-1",
    @SerialName("version_base") val versionBase: Int,
    val ressources: List<RessourceExportee>,
) {
    /**
     * Throws ContratInvalide at the first broken rule, checking each resource in list order before
     * looking for duplicates.
     */
    @Throws(ContratInvalide::class)
    fun verifier() {
        if (contrat != "mymusic-1") throw ContratInvalide("contrat inconnu : $contrat")
        // A name is refused if blank or if it holds a slash, backslash or "..", so it stays a
        // single path segment.
        ressources.forEach { r ->
            if (r.nom.isBlank() || "/" in r.nom || "\\" in r.nom || ".." in r.nom) {
                throw ContratInvalide("nom invalide : ${r.nom}")
            }
            if (r.taille < 0) throw ContratInvalide("taille négative : ${r.nom}")
            // matches needs the whole string to be 64 lowercase hex digits, so uppercase hex is
            // refused.
            if (!(SHA256 matches r.sha256)) throw ContratInvalide("sha256 invalide : ${r.nom}")
            // Une table doit annoncer son nombre de lignes.
            if (r.nature == NatureRessource.TABLE && r.lignes == null) throw ContratInvalide("lignes absent : ${r.nom}")
        }
        // Deux ressources peuvent partager un nom (une table « foo » et un fichier « foo »),
        // mais pas la même nature et le même nom.
        if (ressources.map { it.nature to it.nom }.toSet().size != ressources.size) {
            throw ContratInvalide("ressource en double")
        }
    }

    fun versJson(): String = JSON.encodeToString(serializer(), this)

    companion object {
        private val SHA256 = Regex("[0-9a-f]{64}")
        private val JSON = Json {
            // Writes "contrat" even when it keeps its default value.
            encodeDefaults = true
            // A null lignes is left out of the JSON rather than written as null.
            explicitNulls = false
            // Unknown keys make decoding fail, and depuisJson turns that into ContratInvalide.
            ignoreUnknownKeys = false
        }

        fun depuisJson(texte: String): Manifeste = try {
            JSON.decodeFromString(serializer(), texte).also { it.verifier() }
        } catch (invalide: ContratInvalide) {
            // Rethrown as is, so the message from verifier is not wrapped in "manifeste
            // illisible".
            throw invalide
        } catch (e: Exception) {
            throw ContratInvalide("manifeste illisible : ${e.message}")
        }
    }
}
