package com.peldafen.sora.ui.tracks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListKt
import androidx.compose.material.icons.filled.AddAPhotoKt
import androidx.compose.material.icons.filled.AddLocationAltKt
import androidx.compose.material.icons.filled.CloseKt
import androidx.compose.material.icons.filled.EditKt
import androidx.compose.material.icons.filled.FiberManualRecordKt
import androidx.compose.material.icons.filled.PauseKt
import androidx.compose.material.icons.filled.PlayArrowKt
import androidx.compose.material.icons.filled.StopKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

// Static composable lambdas used by the recorder screen (labels, icons, button contents).
object `ComposableSingletons$RecorderUiKt` {
    /**
     * The key passed to composableLambdaInstance identifies this lambda's group in the slot table.
     * Each lambda here has its own key, and the same number appears in its traceEventStart call.
     * Tracking is off because the body reads nothing that can change, so there is nothing to
     * invalidate. Because the instance lives in this object, callers get the same reference on
     * every recomposition, which keeps their slot arguments equal and lets them skip.
     */
    internal val `lambda$-1333200891`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(-1333200891, false) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C123@6188L23:RecorderUi.kt#e56v04")
        // The body runs unless the low two bits of changed equal 2. That value means the caller
        // flagged no change and did not force the group. Otherwise the body is skipped, and the
        // text it emitted earlier stays in place.
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            // Tracing is checked on every run so the long label string is passed only while a
            // trace is recording. The label has to pair with the traceEventEnd below on the same
            // path.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1333200891, changed, -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$-1333200891.<anonymous> (RecorderUi.kt:123)",
                )
            }
            // The default mask 262142 is 0x3FFFE, which sets bits 1 to 17. So every parameter
            // after the text falls back to its default. The placeholder nulls and zeros in those
            // slots are ignored. The changed value 6 marks the literal string as static, so it is
            // never compared.
            TextKt.Text_Nvy7gAk(
                "Name (optional)", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 6, 0, 262142,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // Skipping the whole group leaves the emitted node untouched. This is only correct
            // because the body has no inputs that could have changed.
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    /**
     * This is the placeholder text for the name field. It uses the same static-text pattern and
     * masks as the label above.
     */
    internal val `lambda$1993805476`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(1993805476, false) {
            composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C124@6247L35:RecorderUi.kt#e56v04")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    1993805476,
                    changed,
                    -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$1993805476.<anonymous> (RecorderUi.kt:124)",
                )
            }
            TextKt.Text_Nvy7gAk(
                "e.g. Morning walk to the DZ", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L,
                0, false, 0, 0, null, null, composer, 6, 0, 262142,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    internal val `lambda$1175352131`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(1175352131, false) {
            composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C129@6665L21:RecorderUi.kt#e56v04")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    1175352131,
                    changed,
                    -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$1175352131.<anonymous> (RecorderUi.kt:129)",
                )
            }
            TextKt.Text_Nvy7gAk(
                "✨ Auto-detect", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, null, composer, 6, 0, 262142,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    /**
     * This lambda takes a RowScope receiver, so it fits the content slot of a Row-based container
     * such as a button. The scope itself is never read.
     */
    internal val `lambda$1384671975`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(1384671975, false) {
            _: RowScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C146@7909L13:RecorderUi.kt#e56v04")
        // The skip test here compares changed against 0x11 and expects 16, not 3 and 2. The extra
        // bits account for the RowScope argument. Apart from that, the rule matches the
        // two-argument lambdas.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    1384671975,
                    changed,
                    -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$1384671975.<anonymous> (RecorderUi.kt:146)",
                )
            }
            TextKt.Text_Nvy7gAk(
                "Allow", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                null, composer, 6, 0, 262142,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * The source information records four calls: the icon, the spacer, the typography read and the
     * text. Tooling reads this string to map groups back to calls, so it has to stay in step with
     * the body.
     */
    internal val `lambda$-1717630245`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(-1717630245, false) {
            _: RowScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C155@8338L42,156@8397L28,157@8488L10,157@8442L69:RecorderUi.kt#e56v04")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -1717630245,
                    changed,
                    -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$-1717630245.<anonymous> (RecorderUi.kt:155)",
                )
            }
            // The icon has no content description because the "Start recording" text beside it
            // carries the meaning. A description here would make screen readers announce it twice.
            // In the changed value 48, bits 4 and 5 mark the null description as static. The
            // default value 12 sets bits 2 and 3, so the modifier and the tint use their defaults.
            IconKt.Icon_ww6aTOc(
                FiberManualRecordKt.getFiberManualRecord(Icons.Filled.INSTANCE), null, null, 0L,
                composer, 48, 12,
            )
            // This is an 8 dp gap between the icon and the label. The other icon-and-label rows
            // below use 4 dp.
            SpacerKt.Spacer(
                SizeKt.width_3ABfNKs(Modifier, Dp.constructor_impl(8.0f)),
                composer,
                6,
            )
            // The style comes from MaterialTheme inside this composition, so a theme change
            // recomposes this label. The default mask 131070 is 0x1FFFE. It differs from 262142
            // only in bit 17, which is the style slot passed here rather than defaulted.
            TextKt.Text_Nvy7gAk(
                "Start recording", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`).getTitleMedium(),
                composer, 6, 0, 131070,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-1019975511`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(-1019975511, false) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C215@11215L48:RecorderUi.kt#e56v04")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1019975511, changed, -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$-1019975511.<anonymous> (RecorderUi.kt:215)",
                )
            }
            // This icon stands alone with no text, so its content description is the only label
            // accessibility services get. The changed value 48 marks that literal as static. The
            // default value 12 leaves the modifier and the tint at their defaults.
            IconKt.Icon_ww6aTOc(
                PlayArrowKt.getPlayArrow(Icons.Filled.INSTANCE), "Resume recording", null, 0L, composer,
                48, 12,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    internal val `lambda$2104934856`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(2104934856, false) {
            composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C217@11354L43:RecorderUi.kt#e56v04")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    2104934856,
                    changed,
                    -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$2104934856.<anonymous> (RecorderUi.kt:217)",
                )
            }
            // This button is also icon-only, so its description must stay set. It uses the same
            // masks as the resume icon.
            IconKt.Icon_ww6aTOc(
                PauseKt.getPause(Icons.Filled.INSTANCE), "Pause recording", null, 0L, composer, 48, 12,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    internal val `lambda$-327834153`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(-327834153, false) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C220@11599L40:RecorderUi.kt#e56v04")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-327834153, changed, -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$-327834153.<anonymous> (RecorderUi.kt:220)",
                )
            }
            // This is the icon-only stop action. A tinted variant further down reuses the same
            // description text.
            IconKt.Icon_ww6aTOc(
                StopKt.getStop(Icons.Filled.INSTANCE), "Stop and save", null, 0L, composer, 48, 12,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    internal val `lambda$-418893862`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(-418893862, false) {
            _: RowScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C309@16231L51,309@16284L28,309@16314L14:RecorderUi.kt#e56v04")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -418893862,
                    changed,
                    -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$-418893862.<anonymous> (RecorderUi.kt:309)",
                )
            }
            // Here the icon is decorative, next to the "Rename" text, and sized explicitly to 18
            // dp. The changed value 432 is 48 + 384, which marks both the null description and the
            // size modifier as static. The default value 8 leaves only the tint defaulted.
            IconKt.Icon_ww6aTOc(
                EditKt.getEdit(Icons.Filled.INSTANCE), null,
                SizeKt.size_3ABfNKs(Modifier, Dp.constructor_impl(18.0f)), 0L, composer, 432,
                8,
            )
            SpacerKt.Spacer(
                SizeKt.width_3ABfNKs(Modifier, Dp.constructor_impl(4.0f)),
                composer,
                6,
            )
            TextKt.Text_Nvy7gAk(
                "Rename", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, composer, 6, 0, 262142,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$340876355`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(340876355, false) {
            composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C313@16592L21:RecorderUi.kt#e56v04")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    340876355,
                    changed,
                    -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$340876355.<anonymous> (RecorderUi.kt:313)",
                )
            }
            // This has the same text as the earlier auto-detect label but is a separate instance
            // with its own key. Each keyed group can be moved or replaced without affecting the
            // other.
            TextKt.Text_Nvy7gAk(
                "✨ Auto-detect", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, null, composer, 6, 0, 262142,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    /**
     * This follows the same icon, 4 dp spacer and label layout as the rename entry, with the same
     * masks and the same 18 dp icon size.
     */
    internal val `lambda$-159523375`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(-159523375, false) { _: RowScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C319@16945L61,319@17008L28,319@17038L16:RecorderUi.kt#e56v04")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -159523375,
                    changed,
                    -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$-159523375.<anonymous> (RecorderUi.kt:319)",
                )
            }
            IconKt.Icon_ww6aTOc(
                AddLocationAltKt.getAddLocationAlt(Icons.Filled.INSTANCE), null,
                SizeKt.size_3ABfNKs(Modifier, Dp.constructor_impl(18.0f)), 0L, composer, 432,
                8,
            )
            SpacerKt.Spacer(
                SizeKt.width_3ABfNKs(Modifier, Dp.constructor_impl(4.0f)),
                composer,
                6,
            )
            TextKt.Text_Nvy7gAk(
                "Waypoint", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, composer, 6, 0, 262142,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1106547410`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(1106547410, false) {
            _: RowScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C320@17101L56,320@17159L28,320@17189L13:RecorderUi.kt#e56v04")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    1106547410,
                    changed,
                    -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$1106547410.<anonymous> (RecorderUi.kt:320)",
                )
            }
            IconKt.Icon_ww6aTOc(
                AddAPhotoKt.getAddAPhoto(Icons.Filled.INSTANCE), null,
                SizeKt.size_3ABfNKs(Modifier, Dp.constructor_impl(18.0f)), 0L, composer, 432,
                8,
            )
            SpacerKt.Spacer(
                SizeKt.width_3ABfNKs(Modifier, Dp.constructor_impl(4.0f)),
                composer,
                6,
            )
            TextKt.Text_Nvy7gAk(
                "Photo", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                null, composer, 6, 0, 262142,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is a text-only content slot. It emits no icon, unlike the neighbouring entries in this
     * row.
     */
    internal val `lambda$123398925`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(123398925, false) { _: RowScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C321@17275L21:RecorderUi.kt#e56v04")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    123398925,
                    changed,
                    -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$123398925.<anonymous> (RecorderUi.kt:321)",
                )
            }
            TextKt.Text_Nvy7gAk(
                "📡 Share live", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, null, composer, 6, 0, 262142,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1878205925`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(1878205925, false) {
            _: RowScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C322@17342L64,322@17408L28,322@17438L18:RecorderUi.kt#e56v04")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    1878205925,
                    changed,
                    -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$1878205925.<anonymous> (RecorderUi.kt:322)",
                )
            }
            // The list icon is taken from the AutoMirrored set, so it flips in right-to-left
            // layouts. The other icons here come from the plain filled set.
            IconKt.Icon_ww6aTOc(
                ListKt.getList(Icons.AutoMirrored.Filled.INSTANCE), null,
                SizeKt.size_3ABfNKs(Modifier, Dp.constructor_impl(18.0f)), 0L, composer, 432,
                8,
            )
            SpacerKt.Spacer(
                SizeKt.width_3ABfNKs(Modifier, Dp.constructor_impl(4.0f)),
                composer,
                6,
            )
            TextKt.Text_Nvy7gAk(
                "All tracks", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, composer, 6, 0, 262142,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1376941089`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(1376941089, false) { composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C355@19218L58:RecorderUi.kt#e56v04")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    1376941089,
                    changed,
                    -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$1376941089.<anonymous> (RecorderUi.kt:355)",
                )
            }
            // Unlike the other stop icon, this one passes its tint explicitly. The changed value
            // 3120 is 48 + 3072, which marks the description and the tint as static. The default
            // value 4 leaves only the modifier defaulted.
            IconKt.Icon_ww6aTOc(
                StopKt.getStop(Icons.Filled.INSTANCE), "Stop and save", null,
                recordRed, composer, 3120, 4,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>

    internal val `lambda$-287339100`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(-287339100, false) {
            _: RowScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C369@20200L13:RecorderUi.kt#e56v04")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -287339100,
                    changed,
                    -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$-287339100.<anonymous> (RecorderUi.kt:369)",
                )
            }
            // This is one of three text-only RowScope labels. Each keeps its own key and instance
            // so that its caller's arguments stay stable.
            TextKt.Text_Nvy7gAk(
                "Share", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                null, composer, 6, 0, 262142,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-2055528015`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(-2055528015, false) {
            _: RowScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C370@20264L15:RecorderUi.kt#e56v04")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -2055528015,
                    changed,
                    -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$-2055528015.<anonymous> (RecorderUi.kt:370)",
                )
            }
            TextKt.Text_Nvy7gAk(
                "Details", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, composer, 6, 0, 262142,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-173739096`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(-173739096, false) {
            _: RowScope, composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C371@20327L14:RecorderUi.kt#e56v04")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -173739096,
                    changed,
                    -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$-173739096.<anonymous> (RecorderUi.kt:371)",
                )
            }
            TextKt.Text_Nvy7gAk(
                "Resume", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, composer, 6, 0, 262142,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1126843026`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(1126843026, false) {
            composer: Composer, changed: Int ->
        ComposerKt.sourceInformation(composer, "C372@20388L33:RecorderUi.kt#e56v04")
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    1126843026,
                    changed,
                    -1,
                    "com.peldafen.sora.ui.tracks.ComposableSingletons\$RecorderUiKt.lambda\$1126843026.<anonymous> (RecorderUi.kt:372)",
                )
            }
            // This is an icon-only close control. Its description is the sole accessible label,
            // and it uses the same masks as the other icon-only buttons.
            IconKt.Icon_ww6aTOc(
                CloseKt.getClose(Icons.Filled.INSTANCE), "Close", null, 0L, composer, 48, 12,
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>
}
