package com.prinoria.android.ui.screens.map

import com.prinoria.android.data.PrinoRiaApi
import com.prinoria.android.data.model.Trip
import kotlinx.coroutines.CancellationException

/** The signed-in user's trips; a failed or unreachable request gives none, a cancelled load gives nothing. */
internal suspend fun loadTrips(): List<Trip> = try {
    PrinoRiaApi.service.getTrips().body().orEmpty()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    emptyList()
}
