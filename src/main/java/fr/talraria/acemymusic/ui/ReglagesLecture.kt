/*
 * Builds three Compose settings cards for playback: keeping the screen on, loudness normalisation
 * and track chaining ("Mon mix"). Each card gets the app object from LocalContext.current through
 * getRadios, collects its settings flows with collectAsStateWithLifecycle, and writes changes back
 * through the matching changer* method. A control only shows its new value once the flow emits it
 * again. The chaining options live in one ReglagesEnchainement value, so each control writes a
 * copy of it with one field changed. Two toggles also schedule background analysis work.
 */
package fr.talraria.acemymusic.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.acemymusic.coeur.ModeEcranAllume
import fr.talraria.acemymusic.RadiosApp
import fr.talraria.acemymusic.coeur.ModeEnchainement
import fr.talraria.acemymusic.coeur.ReglagesEnchainement
import fr.talraria.acemymusic.coeur.Superposition
import fr.talraria.acemymusic.donnees.AnalyseFichiersWorker
import fr.talraria.acemymusic.donnees.AnalysesSonWorker
import fr.talraria.acemymusic.donnees.DepotEmpreintesAcoustid
import fr.talraria.acemymusic.getRadios
import kotlin.math.roundToInt

/** Carte « Garder l'écran allumé pendant la lecture » : choix du mode (« Jamais » par défaut)
 *  puis l'option « Seulement en charge ». */
@Composable
internal fun CarteEcranAllume() {
    val appli = LocalContext.current.getRadios()
    val reglages = appli.reglages
    // The collected flows are redrawn while the lifecycle is at least STARTED, so a change made
    // elsewhere shows here too.
    val modeEcran by reglages.ecranAllume.collectAsStateWithLifecycle()
    val enCharge by reglages.ecranAllumeCharge.collectAsStateWithLifecycle()
    Carte("Garder l'écran allumé pendant la lecture") {
        // One radio row per ModeEcranAllume entry, in declaration order, so adding an entry adds a
        // row.
        ModeEcranAllume.entries.forEach { choix ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(modeEcran == choix) { reglages.changerEcranAllume(choix) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row's selectable modifier and the button call the same handler, so a tap
                // anywhere on the row selects the mode.
                RadioButton(modeEcran == choix, { reglages.changerEcranAllume(choix) })
                // Only JAMAIS gets the "(par défaut)" suffix; the other entries show their libelle
                // alone.
                Text(choix.libelle + if (choix == ModeEcranAllume.JAMAIS) " (par défaut)" else "")
            }
        }
        // The charging option is always shown, whichever mode is selected.
        Interrupteur("Seulement en charge", enCharge, { reglages.changerEcranAllumeCharge(it) })
        Text(
            "Seulement pendant une lecture en cours, appli ouverte : l'écran se met de nouveau en " +
                "veille à la pause, à l'arrêt, à la minuterie, en quittant l'écran concerné ou au " +
                "débranchement. Sans effet en arrière-plan, dans Android Auto ni sur l'écran verrouillé.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Carte « Normaliser le son » : la bascule, le niveau visé (LUFS) et la montée maximale
 *  d'un morceau faible (dB). */
@Composable
internal fun CarteNormaliserSon() {
    val appli = LocalContext.current.getRadios()
    val reglages = appli.reglages
    val normaliser by reglages.normaliserSon.collectAsStateWithLifecycle()
    val cible by reglages.cibleSonie.collectAsStateWithLifecycle()
    val plafond by reglages.plafondBoost.collectAsStateWithLifecycle()
    Carte("Normaliser le son") {
        Interrupteur(
            "Même niveau d'une radio à l'autre et pour vos fichiers", normaliser,
            { reglages.changerNormaliserSon(it) },
        )
        // The label and the "conseillé" test both use the rounded target, so a stored -14.3 reads
        // "-14 LUFS (conseillé)".
        Text(
            "Niveau visé : ${cible.roundToInt()} LUFS" +
                if (cible.roundToInt() == -14) " (conseillé)" else "",
            style = MaterialTheme.typography.bodyMedium,
        )
        // The range of -20 to -10 with 9 inner steps gives 11 stops, 1 LUFS apart; rounding the
        // float (e.g. -13.6 to -14) stores a whole number. The slider is greyed out while
        // normalisation is off, but its value is kept.
        Slider(
            cible.toFloat(), { reglages.changerCibleSonie(Math.round(it).toDouble()) }, enabled = normaliser,
            valueRange = -20f..-10f, steps = 9,
        )
        Text(
            "Montée maximale d'un morceau faible : +${plafond.roundToInt()} dB",
            style = MaterialTheme.typography.bodyMedium,
        )
        // The range of 0 to 18 with 17 inner steps gives 19 stops, 1 dB apart; the value is
        // rounded before it is stored, as for the target.
        Slider(
            plafond.toFloat(), { reglages.changerPlafondBoost(Math.round(it).toDouble()) }, enabled = normaliser,
            valueRange = 0f..18f, steps = 17,
        )
        Text(
            "Une radio est mesurée pendant l'écoute (pubs et silences exclus) et rejoint le niveau " +
                "visé doucement ; son niveau est retenu pour la fois suivante. Un fichier prend le " +
                "gain de ses tags ReplayGain, sinon de l'analyse faite en fond. Un morceau faible " +
                "est monté (jamais les autres baissés) ; un limiteur évite toute saturation. Le " +
                "volume du téléphone ne change pas.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Carte « Mon mix » : le mode d'enchaînement, la superposition (modes qui analysent le son),
 * la durée du fondu et le suivi du tempo (mode Fixe), la coupe des blancs et des passages
 * parlés, puis les options « Chez moi » et d'analyse en charge.
 */
@Composable
internal fun CarteEnchainement() {
    val appli = LocalContext.current.getRadios()
    val reglages = appli.reglages
    // Every callback below copies this snapshot, so each one writes back the settings as they
    // stood at the last recomposition.
    val e by reglages.enchainement.collectAsStateWithLifecycle()

    Carte("Mon mix : enchaînement") {
        // The mode row and the superposition row both rebuild a full ReglagesEnchainement on a
        // tap, keeping the other fields.
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) { carteEnchainementModes(appli, e) }
        Text(
            e.mode.explication,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // Superposition : seulement pour les modes qui analysent le son.
        if (e.mode.analyseLeSon) {
            // In TEMPO mode the overlap is shown in beats; otherwise it is shown in seconds,
            // truncated by toInt (7.9 shows as 7 s).
            Text(
                "Superposition : ${e.superposition.libelle}" +
                    if (e.mode == ModeEnchainement.TEMPO) " (${e.superposition.temps} temps)"
                    else " (${e.superposition.secondes.toInt()} s)",
                style = MaterialTheme.typography.bodyMedium,
            )
            // This row is hidden for modes where analyseLeSon is false, but the stored
            // superposition is left unchanged.
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) { carteEnchainementSuperposition(appli, e) }
        }

        // Mode Fixe : durée du fondu et bascule « Suivre le tempo » (DJ)
        if (e.mode == ModeEnchainement.FIXE) {
            // The value is formatted with no decimals, using the default locale.
            Text(
                "Durée du fondu : ${"%.0f".format(e.fonduS)} s",
                style = MaterialTheme.typography.bodyMedium,
            )
            // The range of 2 to 20 with 17 inner steps gives 1 s stops. A stored value below 2
            // (e.g. 0) is drawn at the minimum without being rewritten until the user moves the
            // slider.
            Slider(
                e.fonduS.toFloat().coerceAtLeast(2f),
                { reglages.changerEnchainement(e.copy(fonduS = Math.round(it).toDouble())) },
                valueRange = 2f..20f, steps = 17,
            )
            // Shown only in Fixe mode; the tempo flag keeps its stored value in the other modes.
            Interrupteur(
                "Suivre le tempo (style DJ)", e.tempo,
                { reglages.changerEnchainement(e.copy(tempo = it)) },
            )
        }
        // Unlike the options above, this one is shown in every mode.
        Interrupteur("Couper les blancs", e.blancs, { reglages.changerEnchainement(e.copy(blancs = it)) })

        // ── Couper les passages parlés (intro/outro), opt-in ──
        Interrupteur(
            "Couper les passages parlés", e.passagesParles,
            {
                // The new setting is written first, then the sound analysis is scheduled, but only
                // when the option is turned on; turning it off schedules nothing and cancels
                // nothing.
                reglages.changerEnchainement(e.copy(passagesParles = it))
                // À l'activation, planifier l'analyse du son.
                if (it) AnalysesSonWorker.planifier(appli)
            },
        )
        Text(
            "Mon mix coupe l'intro ou l'outro bavarde d'un morceau (voix parlée seule, sans " +
                "musique) au lieu d'écarter le fichier ; une voix chantée ou un rap sur une " +
                "instru ne sont jamais coupés.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // ▶ « Chez moi » au fil d'une station : rester sur mes fichiers pendant une pub
        // ou une émission parlée.
        val entracteChezMoi by reglages.chezMoiPiocherPub.collectAsStateWithLifecycle()
        // This value comes from its own flow, not from ReglagesEnchainement, so it is changed
        // through its own setter.
        Interrupteur(
            "▶ Chez moi au fil d'une station : pendant une pub ou une émission parlée, " +
                "rester sur mes fichiers",
            entracteChezMoi, { reglages.changerChezMoiPiocherPub(it) },
        )

        // Analyses de fond seulement en charge : au changement, on replanifie l'analyse
        // des fichiers et on relance le dépôt des empreintes.
        val enChargeSeul by reglages.analyseEnCharge.collectAsStateWithLifecycle()
        Interrupteur(
            "Analyser le son, le tempo, le volume et les empreintes seulement en charge",
            enChargeSeul,
            {
                // The setting is stored before the file analysis is scheduled and the fingerprint
                // upload is restarted, so both act on the new value. Both run on every change, on
                // or off.
                reglages.changerAnalyseEnCharge(it)
                // The planners take a Context, so the application object is passed as one.
                val contexte = appli as Context
                AnalyseFichiersWorker.planifier(contexte, true)
                DepotEmpreintesAcoustid.relancer(contexte)
            },
        )
        // This text describes the style DJ option shown only in Fixe mode, yet it is displayed in
        // every mode.
        Text(
            "Style DJ : le suivant est choisi proche en tempo parmi les prochains déjà analysés, " +
                "et sa vitesse suit le morceau qui finit (±6 % au plus, hauteur conservée). " +
                "Seul le morceau suivant est analysé, en fond, une fois pour toutes (cache) : " +
                "blancs, intro, outro, énergie, tempo et premier temps.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Un segment par mode d'enchaînement ; le choix garde les autres réglages. */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.carteEnchainementModes(appli: RadiosApp, e: ReglagesEnchainement) {
    // The entry index and the count give each segment its shape, with rounded outer ends for the
    // first and last segments.
    val modes = ModeEnchainement.entries
    // Only the mode changes on a tap; the copy keeps the overlap, fade, tempo and trimming
    // options.
    modes.forEachIndexed { i, m ->
        SegmentedButton(
            selected = e.mode == m,
            onClick = { appli.reglages.changerEnchainement(e.copy(mode = m)) },
            shape = SegmentedButtonDefaults.itemShape(i, modes.size),
        ) { Text(m.libelle) }
    }
}

/** Un segment par superposition ; le choix garde les autres réglages. */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.carteEnchainementSuperposition(appli: RadiosApp, e: ReglagesEnchainement) {
    // The same pattern as the mode row: one segment per Superposition entry, shaped by its index
    // and the entry count.
    val choix = Superposition.entries
    // A tap replaces only the superposition in the copy, so the chosen mode and the other options
    // stay as they were.
    choix.forEachIndexed { i, s ->
        SegmentedButton(
            selected = e.superposition == s,
            onClick = { appli.reglages.changerEnchainement(e.copy(superposition = s)) },
            shape = SegmentedButtonDefaults.itemShape(i, choix.size),
        ) { Text(s.libelle) }
    }
}
