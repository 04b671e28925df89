/*
 * Tests offline writes: queuing a mutation when the server is unreachable, replaying it through
 * the sync worker, and how the worker and repository treat each kind of reply. Before each test,
 * WorkManager is set up on a synchronous test executor. The last two tests point the session at a
 * MockWebServer whose queued replies decide each outcome. Each mutation is sent with its id as the
 * Idempotency-Key header, so a replay of an already-received request creates nothing new.
 */
package com.prinoria.android

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinoria.android.data.OfflineMutationQueue
import com.prinoria.android.data.OfflineRepository
import com.prinoria.android.data.OfflineSyncWorker
import com.prinoria.android.data.QueuedMutation
import com.prinoria.android.data.SessionManager
import com.prinoria.android.data.model.ItineraryCreate
import com.prinoria.android.data.model.TripCreate
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.net.InetAddress

@OptIn(ExperimentalTestApi::class)
class OfflineTest : AppTest() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun workManager() {
        // The synchronous executor runs work on the calling thread, and the test driver can mark
        // constraints met by hand.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @Test
    fun tripMadeOfflineIsReplayedOnceWhenTheServerIsBack() {
        signIn("ana@example.com")
        // With the stub stopped, the create cannot connect. It is queued, and the trip still shows
        // from local data.
        stub.stop()
        click("Create trip")
        waitFor("Trip name")
        type("Trip name", "Offline trip")
        click("Create")
        compose.waitUntilDoesNotExist(hasText("Trip name"), 10_000)
        waitFor("Offline trip")
        val queued = OfflineMutationQueue.read(context).single()
        // Exactly one queued mutation, with the trip create path relative to the API root.
        assertEquals("events/", queued.path)

        stub.start()
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(OfflineMutationQueue.WORK_NAME).get().single()
        // The work stays enqueued until its constraints are met, and the test driver marks them
        // met as if the network came back.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        compose.waitUntil(20_000) { WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!.state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!.state)
        assertTrue(OfflineMutationQueue.read(context).isEmpty())

        // The replay carried the mutation id: sending that key again creates nothing more.
        val api = otherUser("ana@example.com")
        val request = TripCreate(name = "Offline trip", startDate = "2026-12-16", endDate = "2026-12-16")
        // Reusing queued.id as the key must not create a second trip, so the list still holds a
        // single Offline trip.
        runBlocking { api.createTrip(request, queued.id) }
        assertEquals(listOf("Offline trip"), runBlocking { api.getTrips().body()!! }.map { it.name })
    }

    @Test
    fun workerRemovesGoneDeletesDropsRefusalsAndRetriesServerErrors() {
        val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        SessionManager.getInstance(context).run { setToken("t"); setCustomBaseUrl(server.url("/api/").toString()) }
        /** Replays these mutations; the first gets this reply (null: no server), later ones 200. */
        fun replay(code: Int?, vararg mutations: QueuedMutation): ListenableWorker.Result {
            OfflineMutationQueue.read(context).forEach { OfflineMutationQueue.remove(context, it.id) }
            mutations.forEach { OfflineMutationQueue.enqueue(context, it) }
            if (code == null) server.shutdown() else server.enqueue(MockResponse().setResponseCode(code))
            repeat(mutations.size - 1) { server.enqueue(MockResponse()) }
            return runBlocking { TestListenableWorkerBuilder<OfflineSyncWorker>(context).build().doWork() }
        }
        // A 404 on a DELETE counts as done, since the target is already gone. The run succeeds and
        // the entry is removed.
        assertEquals(ListenableWorker.Result.success(), replay(404, QueuedMutation(method = "DELETE", path = "events/gone")))
        assertTrue(OfflineMutationQueue.read(context).isEmpty())
        assertEquals("/api/events/gone", server.takeRequest().path)

        // A refused mutation is dropped and the next still replays, with an empty body where none is stored.
        val post = QueuedMutation(method = "POST", path = "expenses/", jsonBody = "{}")
        val toggle = QueuedMutation(method = "PATCH", path = "itinerary/i1/toggle")
        assertEquals(ListenableWorker.Result.success(), replay(400, post, toggle))
        assertTrue(OfflineMutationQueue.read(context).isEmpty())
        // The refused POST still carried its id as the Idempotency-Key. The toggle after it was
        // still sent.
        assertEquals(post.id, server.takeRequest().getHeader("Idempotency-Key"))
        // requestLine ends with the HTTP version, and substringBeforeLast strips it, leaving
        // method and path.
        assertEquals("PATCH /api/itinerary/i1/toggle", server.takeRequest().requestLine.substringBeforeLast(" "))

        // A refused token stops the run and keeps the queue.
        assertEquals(ListenableWorker.Result.failure(), replay(401, post))
        assertEquals(listOf(post), OfflineMutationQueue.read(context))

        // A 503 and a failed connection both return retry and keep the queued entry.
        assertEquals(ListenableWorker.Result.retry(), replay(503, post))
        assertEquals(ListenableWorker.Result.retry(), replay(null, post))
        assertEquals(listOf(post), OfflineMutationQueue.read(context))
    }

    @Test
    fun repositoryQueuesServerErrorsAndLostConnectionsButThrowsRefusals() {
        val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
        SessionManager.getInstance(context).run { setToken("t"); setCustomBaseUrl(server.url("/api/").toString()) }
        val user = otherUser("ana@example.com").let { runBlocking { it.getMe().body()!! } }
        val request = TripCreate(name = "Lisbon", startDate = "2026-12-16", endDate = "2026-12-18")

        server.enqueue(MockResponse().setResponseCode(503))
        // On a 503 the repository returns a local trip whose id starts with offline-, and queues
        // the request.
        val queued = runBlocking { OfflineRepository.createTrip(context, request, user) }
        assertTrue(queued.id.startsWith("offline-"))
        assertEquals(1, OfflineMutationQueue.read(context).size)

        server.enqueue(MockResponse().setResponseCode(422))
        // A 422 is a refusal: it is thrown with the status in its message, and nothing more is
        // queued.
        val refusal = runCatching { runBlocking { OfflineRepository.createTrip(context, request, user) } }.exceptionOrNull()
        assertEquals("Server rejected trip (422)", refusal?.message)
        assertEquals(1, OfflineMutationQueue.read(context).size)

        // A reply lost after the server took the request: the request already carried the key the replay sends.
        repeat(2) { server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)) }
        val item = runBlocking { OfflineRepository.createItinerary(context, ItineraryCreate(eventId = "e1", title = "Museum")) }
        val queuedItem = OfflineMutationQueue.read(context).last()
        // The returned item's id is offline- followed by the queued mutation id, which ties it to
        // its queue entry.
        assertEquals("offline-${queuedItem.id}", item.id)
        // takeRequest returns recorded requests in order. The two trip creates above come first,
        // and the third is the item create.
        repeat(2) { server.takeRequest() }
        assertEquals(queuedItem.id, server.takeRequest().getHeader("Idempotency-Key"))

        server.shutdown()
        // With the server shut down, this create is queued too: the 503 trip, the item and this
        // one make three entries.
        val lost = runBlocking { OfflineRepository.createTrip(context, request, user) }
        assertTrue(lost.id.startsWith("offline-"))
        assertEquals(3, OfflineMutationQueue.read(context).size)
    }
}
