/*
 * Removes one trip by passing its id to the shared API service.
 */
package com.prinoria.android.ui.screens.trip

import com.prinoria.android.data.PrinoRiaApi

suspend fun deleteTripRequest(tripId: String) = PrinoRiaApi.service.deleteTrip(tripId)
