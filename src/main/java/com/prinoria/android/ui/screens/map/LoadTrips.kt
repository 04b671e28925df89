package com.prinoria.android.ui.screens.map

import com.prinoria.android.data.PrinoRiaApi
import com.prinoria.android.data.model.Trip

/** The signed-in user's trips; a failed or unreachable request gives none. */
internal suspend fun loadTrips(): List<Trip> =
    runCatching { PrinoRiaApi.service.getTrips().body() }.getOrNull().orEmpty()
