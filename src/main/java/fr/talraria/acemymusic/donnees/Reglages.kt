/*
 * Keeps the app's user settings in one private SharedPreferences file and mirrors each one in a
 * MutableStateFlow, so observers always hold a current value. Each flow is seeded once at
 * construction from its stored key, using a default, a bound or a parse fallback when the key is
 * missing or unreadable. Every setter follows the same order: it writes the key through the
 * core-ktx edit block, which applies asynchronously, and then publishes the new value on the flow
 * so collectors see it at once. Only read-only StateFlow views are public, so changes have to go
 * through the setters.
 */
package fr.talraria.acemymusic.donnees

import android.content.Context
import androidx.core.content.edit
import fr.talraria.acemymusic.coeur.ApresAssociation
import fr.talraria.acemymusic.coeur.FiltresMaRadio
import fr.talraria.acemymusic.coeur.HistoriqueMaRadioStats
import fr.talraria.acemymusic.coeur.ModeEcranAllume
import fr.talraria.acemymusic.coeur.ModeEnchainement
import fr.talraria.acemymusic.coeur.OuvrirAvec
import fr.talraria.acemymusic.coeur.ReglagesEnchainement
import fr.talraria.acemymusic.coeur.RegleEnchainement
import fr.talraria.acemymusic.coeur.Sonie
import fr.talraria.acemymusic.coeur.StyleEnchainement
import fr.talraria.acemymusic.coeur.Superposition
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Réglages de l'application, stockés dans les préférences partagées « reglages ».
 *
 * Exposés via [StateFlow] pour que les écrans voient les changements en direct.
 */
class Reglages(context: Context) {
    /**
     * Every key below, including those passed to premiereFois, lives in this one file. This
     * property must stay first because every initializer after it reads from it.
     */
    private val prefs = context.getSharedPreferences("reglages", Context.MODE_PRIVATE)

    private val _apresAssociation = MutableStateFlow(
        ApresAssociation.Mode.de(prefs.getString("apres_association", null))
    )
    val apresAssociation = _apresAssociation.asStateFlow()

    private val _ddgAuto = MutableStateFlow(prefs.getBoolean("ddg_auto", true))
    val ddgAuto = _ddgAuto.asStateFlow()

    private val _pochettesHdAuto = MutableStateFlow(prefs.getBoolean("pochettes_hd_auto", true))
    val pochettesHdAuto = _pochettesHdAuto.asStateFlow()

    private val _pochettesHdEcrire = MutableStateFlow(prefs.getBoolean("pochettes_hd_ecrire", false))
    val pochettesHdEcrire = _pochettesHdEcrire.asStateFlow()

    private val _ytAuto = MutableStateFlow(prefs.getBoolean("youtube_auto", true))
    val ytAuto = _ytAuto.asStateFlow()

    private val _ouvrirAvec = MutableStateFlow(
        OuvrirAvec.de(prefs.getString("ouvrir_avec", null))
    )
    val ouvrirAvec = _ouvrirAvec.asStateFlow()

    /**
     * Null when no package is stored. Passing null to changerAppliFixe writes null, which
     * SharedPreferences treats as removing the key.
     */
    private val _appliFixe = MutableStateFlow(prefs.getString("appli_fixe", null))
    val appliFixe = _appliFixe.asStateFlow()

    // Paquet de la dernière appli choisie.
    private val _derniereAppli = MutableStateFlow(prefs.getString("derniere_appli", null))
    val derniereAppli = _derniereAppli.asStateFlow()

    // « enchainer » suit toujours le mode : vrai sauf en mode SANS.
    private val _enchainement = MutableStateFlow(
        ReglagesEnchainement(
            enchainer = prefs.getBoolean("enchainer", true),
            fonduS = prefs.getFloat("fondu", 6f).toDouble().coerceIn(0.0, 20.0),
            tempo = prefs.getBoolean("tempo", true),
            blancs = prefs.getBoolean("blancs", true),
            passagesParles = prefs.getBoolean("passages_parles", true),
            style = runCatching {
                // A missing key makes the !! throw, and an unknown name makes valueOf throw.
                // runCatching turns both into RADIO. The value is saved with style.name, so
                // renaming an enum constant sends stored choices back to RADIO.
                StyleEnchainement.valueOf(prefs.getString("style_enchainement", null)!!)
            }.getOrDefault(StyleEnchainement.RADIO),
            ordreMusical = prefs.getBoolean("ordre_musical", false),
            superposition = Superposition.de(prefs.getString("superposition", null)),
            mode = RegleEnchainement.modeAuLancement(
                prefs.getString("mode_enchainement", null),
                if (prefs.contains("enchainer")) prefs.getBoolean("enchainer", true) else null,
            ),
        ).let { lu -> lu.copy(enchainer = lu.mode != ModeEnchainement.SANS) },
    )
    /**
     * The fade length is read as a float with default 6 and clamped to 0..20, so a stored 25
     * becomes 20.0. The stored "enchainer" reaches modeAuLancement only if the key exists,
     * otherwise null, so it can tell an absent value from a stored false. The final copy
     * overwrites enchainer with mode != SANS.
     */
    val enchainement = _enchainement.asStateFlow()

    private val _filtresMaRadio = MutableStateFlow(
        runCatching {
            // If the key is absent or its JSON cannot be decoded, the exception is swallowed and
            // FiltresMaRadio() with its defaults is used.
            Json.decodeFromString(FiltresMaRadio.serializer(), prefs.getString("filtres_ma_radio", "") ?: "")
        }.getOrDefault(FiltresMaRadio())
    )
    val filtresMaRadio = _filtresMaRadio.asStateFlow()

    // Nombre de jours d'historique de Ma radio, borné par [HistoriqueMaRadioStats.bornerJours].
    private val _historiqueMaRadioJours = MutableStateFlow(
        HistoriqueMaRadioStats.bornerJours(prefs.getInt("historique_ma_radio_jours", 365))
    )
    /**
     * The stored count, 365 when absent, goes through bornerJours at load as well as in the
     * setter, so the flow only ever holds a bounded count.
     */
    val historiqueMaRadioJours = _historiqueMaRadioJours.asStateFlow()

    // ListenBrainz, désactivé par défaut.
    private val _listenBrainz = MutableStateFlow(prefs.getBoolean("listenbrainz", false))
    val listenBrainz = _listenBrainz.asStateFlow()

    // Normalisation de la sonie entre les morceaux (voir [Sonie]). Activée par défaut.
    private val _normaliserSon = MutableStateFlow(prefs.getBoolean("normaliser_son", true))
    val normaliserSon = _normaliserSon.asStateFlow()
    // Autre nom de [normaliserSon].
    val volumeHomogene = normaliserSon
    /**
     * volumeHomogene is the same StateFlow instance as normaliserSon, and this setter delegates,
     * so both names read and write the single key normaliser_son.
     */
    fun changerVolumeHomogene(v: Boolean) = changerNormaliserSon(v)

    // Niveau visé par la normalisation, borné par [Sonie.cibleBornee].
    private val _cibleSonie = MutableStateFlow(Sonie.cibleBornee(prefs.getFloat("cible_sonie", -14f).toDouble()))
    /**
     * The stored float (default -14) is widened to Double and passed through cibleBornee before it
     * reaches the flow.
     */
    val cibleSonie = _cibleSonie.asStateFlow()

    /**
     * Same pattern, with a 12 default under plafond_boost_db and plafondBorne as the bound.
     */
    private val _plafondBoost = MutableStateFlow(Sonie.plafondBorne(prefs.getFloat("plafond_boost_db", 12f).toDouble()))
    val plafondBoost = _plafondBoost.asStateFlow()

    private val _chezMoiPiocherPub = MutableStateFlow(prefs.getBoolean("chez_moi_piocher_pub", false))
    val chezMoiPiocherPub = _chezMoiPiocherPub.asStateFlow()

    // Analyse des morceaux pendant la charge. Activée par défaut.
    private val _analyseEnCharge = MutableStateFlow(prefs.getBoolean("analyse_en_charge", true))
    val analyseEnCharge = _analyseEnCharge.asStateFlow()

    // Désactivé par défaut.
    private val _ouvrirDirect = MutableStateFlow(prefs.getBoolean("ouvrir_direct", false))
    val ouvrirDirect = _ouvrirDirect.asStateFlow()

    // Mode de maintien de l'écran allumé.
    private val _ecranAllume = MutableStateFlow(
        ModeEcranAllume.de(prefs.getString("ecran_allume", null))
    )
    val ecranAllume = _ecranAllume.asStateFlow()

    // Taille du cache des pochettes, en Mo ; 200 par défaut.
    private val _cachePochettesMo = MutableStateFlow(prefs.getInt("cache_pochettes_mo", 200))
    val cachePochettesMo = _cachePochettesMo.asStateFlow()

    fun changerApresAssociation(m: ApresAssociation.Mode) {
        prefs.edit { putString("apres_association", m.code) }
        _apresAssociation.value = m
    }

    fun changerDdgAuto(v: Boolean) {
        prefs.edit { putBoolean("ddg_auto", v) }
        _ddgAuto.value = v
    }

    fun changerPochettesHdAuto(v: Boolean) {
        prefs.edit { putBoolean("pochettes_hd_auto", v) }
        _pochettesHdAuto.value = v
    }

    fun changerPochettesHdEcrire(v: Boolean) {
        prefs.edit { putBoolean("pochettes_hd_ecrire", v) }
        _pochettesHdEcrire.value = v
    }

    fun changerYtAuto(v: Boolean) {
        prefs.edit { putBoolean("youtube_auto", v) }
        _ytAuto.value = v
    }

    fun changerOuvrirAvec(v: OuvrirAvec) {
        prefs.edit { putString("ouvrir_avec", v.code) }
        _ouvrirAvec.value = v
    }

    fun changerAppliFixe(paquet: String?) {
        prefs.edit { putString("appli_fixe", paquet) }
        _appliFixe.value = paquet
    }

    /** `true` au tout premier appel pour [cle], `false` ensuite. */
    fun premiereFois(cle: String): Boolean {
        // The flag is stored under the caller's own key in this same file, so it must not reuse a
        // settings key. For example, the first call with a key finds false, stores true and
        // returns true, and every later call returns false. No flow reflects these flags.
        if (prefs.getBoolean(cle, false)) return false
        prefs.edit { putBoolean(cle, true) }
        return true
    }

    fun changerDerniereAppli(paquet: String) {
        prefs.edit { putString("derniere_appli", paquet) }
        _derniereAppli.value = paquet
    }

    fun oublierDerniereAppli() {
        // Removing the key makes the next load get null through getString's default.
        prefs.edit { remove("derniere_appli") }
        _derniereAppli.value = null
    }

    fun changerEnchainement(r0: ReglagesEnchainement) {
        // enchainer is forced from the mode exactly as at load, so the flow and the stored key
        // agree whatever the caller passed. For example, mode SANS with enchainer = true is saved
        // and published with enchainer = false.
        val reglage = r0.copy(enchainer = r0.mode != ModeEnchainement.SANS)
        // All nine keys are written in one edit block and applied together. The style is stored by
        // enum name to match valueOf at load, and the mode and superposition are stored by their
        // code.
        prefs.edit {
            putString("mode_enchainement", reglage.mode.code)
            putBoolean("enchainer", reglage.enchainer)
            // The fade is saved as given; the 0..20 range is applied only when the settings are
            // next loaded.
            putFloat("fondu", reglage.fonduS.toFloat())
            putBoolean("tempo", reglage.tempo)
            putBoolean("blancs", reglage.blancs)
            putBoolean("passages_parles", reglage.passagesParles)
            putString("style_enchainement", reglage.style.name)
            putBoolean("ordre_musical", reglage.ordreMusical)
            putString("superposition", reglage.superposition.code)
        }
        _enchainement.value = reglage
    }

    fun changerFiltresMaRadio(f: FiltresMaRadio) {
        // Encoded with the same FiltresMaRadio serializer that the initializer decodes with.
        prefs.edit { putString("filtres_ma_radio", Json.encodeToString(FiltresMaRadio.serializer(), f)) }
        _filtresMaRadio.value = f
    }

    fun changerHistoriqueMaRadioJours(j: Int) {
        // Bounding before both the write and the flow update keeps the stored and published values
        // identical.
        val borne = HistoriqueMaRadioStats.bornerJours(j)
        prefs.edit { putInt("historique_ma_radio_jours", borne) }
        _historiqueMaRadioJours.value = borne
    }

    fun changerListenBrainz(v: Boolean) {
        prefs.edit { putBoolean("listenbrainz", v) }
        _listenBrainz.value = v
    }

    fun changerNormaliserSon(v: Boolean) {
        prefs.edit { putBoolean("normaliser_son", v) }
        _normaliserSon.value = v
    }

    fun changerCibleSonie(v: Double) {
        // The flow keeps the Double bound while the file keeps a Float, so a reload can differ
        // slightly. For example, -14.1 is read back as about -14.1000004.
        val borne = Sonie.cibleBornee(v)
        prefs.edit { putFloat("cible_sonie", borne.toFloat()) }
        _cibleSonie.value = borne
    }

    fun changerPlafondBoost(v: Double) {
        // Same bound-then-store order as changerCibleSonie, using plafondBorne.
        val borne = Sonie.plafondBorne(v)
        prefs.edit { putFloat("plafond_boost_db", borne.toFloat()) }
        _plafondBoost.value = borne
    }

    fun changerChezMoiPiocherPub(v: Boolean) {
        prefs.edit { putBoolean("chez_moi_piocher_pub", v) }
        _chezMoiPiocherPub.value = v
    }

    fun changerAnalyseEnCharge(v: Boolean) {
        prefs.edit { putBoolean("analyse_en_charge", v) }
        _analyseEnCharge.value = v
    }

    fun changerOuvrirDirect(v: Boolean) {
        prefs.edit { putBoolean("ouvrir_direct", v) }
        _ouvrirDirect.value = v
    }

    fun changerEcranAllume(v: ModeEcranAllume) {
        prefs.edit { putString("ecran_allume", v.code) }
        _ecranAllume.value = v
    }

    // Écran allumé pendant la charge. Activé par défaut.
    private val _ecranAllumeCharge = MutableStateFlow(prefs.getBoolean("ecran_allume_charge", true))
    /**
     * Declared after the setters, but still initialized at construction, in textual order after
     * prefs, so its default of true applies from the start.
     */
    val ecranAllumeCharge = _ecranAllumeCharge.asStateFlow()

    fun changerEcranAllumeCharge(v: Boolean) {
        prefs.edit { putBoolean("ecran_allume_charge", v) }
        _ecranAllumeCharge.value = v
    }

    fun changerCachePochettesMo(v: Int) {
        prefs.edit { putInt("cache_pochettes_mo", v) }
        _cachePochettesMo.value = v
    }
}
