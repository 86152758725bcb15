package com.peldafen.sora.ui.log

// The first commit's "Numbers" section of the JumpDetailScreen form (lines 256-315 of its
// JumpDetailScreen.kt), kept as it stood there: a fragment of that composable's body, with
// `e`, `edit`, `settings` and `metric` in scope. It reads columns that the jumps table has not
// got, so it stays out of the build; the README says which.
            SectionCard("Numbers") {
                // Measured values are recomputed from the copy on every composition. A stored
                // value, when present, is shown alongside for override.
                val measured = e.computedMetrics(settings)
                AutoNumberRow(
                    label = "Exit altitude",
                    stored = e.exitAltitudeM,
                    measured = measured.exitAltitudeM,
                    onChange = { edit = e.copy(exitAltitudeM = it) },
                    metric = metric,
                )
                AutoNumberRow(
                    label = "Deployment altitude",
                    stored = e.deployAltitudeM,
                    measured = measured.deployAltitudeM,
                    onChange = { edit = e.copy(deployAltitudeM = it) },
                    metric = metric,
                )
                // Freefall is stored as whole seconds. toInt truncates, so 45.7 becomes 45.
                AutoNumberRow(
                    label = "Freefall time",
                    stored = e.freefallSeconds?.toDouble(),
                    measured = measured.freefallSeconds,
                    onChange = { edit = e.copy(freefallSeconds = it?.toInt()) },
                    metric = false,
                    decimals = 0,
                )
                AutoNumberRow(
                    label = "Horizontal distance",
                    stored = e.horizontalDistanceM,
                    measured = measured.horizontalDistanceM,
                    onChange = { edit = e.copy(horizontalDistanceM = it) },
                    metric = metric,
                )
                Text(
                    "Pre-filled from the track where it can be measured. Edit to override.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                DecimalField("Canopy airspeed", e.canopyAirspeedMps, metric) { edit = e.copy(canopyAirspeedMps = it) }
                DecimalField("Canopy flight time (min)", e.canopyFlightMinutes) { edit = e.copy(canopyFlightMinutes = it) }
                Text(
                    "Wind (E / N, ${speedUnit(metric)})",
                    style = MaterialTheme.typography.labelLarge,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Winds are an (east, north) pair. Editing one part keeps the other, and a
                    // missing other part becomes 0.0. Example: with no wind stored, entering 5
                    // here gives (5.0, 0.0).
                    NumberField("Wind E / W", e.windVector?.first) {
                        edit = e.copy(winds = it to (e.windVector?.second ?: 0.0))
                    }
                    NumberField("Wind N / S", e.windVector?.second) {
                        edit = e.copy(winds = (e.windVector?.first ?: 0.0) to it)
                    }
                }
                DecimalField("Temperature (°C)", e.temperatureC) { edit = e.copy(temperatureC = it) }
                DecimalField("Weight (kg)", e.weightKg) { edit = e.copy(weightKg = it) }
            }
