/*
 * Robolectric tests call the Health Connect and audio recorder Expo modules by looking up each
 * function by name in a fresh module definition, and drive StepRouter branches through route with
 * an index, a payload and a value. Health Connect data sits in the service stub's shared records
 * list, so tests that read it clear it first. Permissions, activity results and log output come
 * from Robolectric shadows and the stub caller. HostExample makes the same calls once and prints
 * each result.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.os.Build
import com.sun.net.httpserver.HttpServer
import expo.modules.audio.*
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.modules.Module
import healthconnect.HealthConnectService.records
import java.io.*
import java.net.InetSocketAddress
import java.time.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers.setStaticField

val context get() = RuntimeEnvironment.getApplication()

/**
 * Builds a new definition on every call and runs the named function blocking; an unregistered name
 * fails on !! with a NullPointerException.
 */
fun Module.call(name: String, vararg args: Any?) = runBlocking { definition().functions[name]!!(this, arrayOf(*args)) }

fun at(day: LocalDate, hour: Int) = day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant()

/**
 * The index picks the branch, as the tests below use it: 0 UI events, 1 aggregation, 2 asset
 * logging, 3 pipe IDs, 4 preview state.
 */
fun route(index: Int, payload: Any?, value: Any?) = runBlocking { StepRouter(index, payload).invokeSuspend(value) }

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
  val module = HealthConnectModule().apply { appContext.reactContext = context }
  val day0 = LocalDate.now().minusDays(2)
  val day1 = day0.plusDays(1)

  @Test
  fun requestAccessIsTrueOnlyWhenGranted() {
    for ((resultCode, granted) in listOf(Activity.RESULT_OK to true, Activity.RESULT_CANCELED to false)) {
      // Registers the module's contracts with a caller that answers every intent with this result
      // code, so requestAccess sees RESULT_OK and then RESULT_CANCELED.
      runBlocking { module.definition().contracts.forEach { it(AppContextActivityResultCaller(context) { resultCode to it }) } }
      assertEquals(granted, module.call("requestAccess"))
    }
  }

  @Test
  fun readDailySamplesAndSums() {
    records.clear()
    // Weight at 08:00 (70) and 20:00 (71) on day0 expects 71, the day's latest sample. The 300
    // steps from 23:00 to 02:00 split by hour: 100 to day0 and 200 to day1.
    records += listOf(WeightRecord(at(day0, 20), 71.0), WeightRecord(at(day0, 8), 70.0), WeightRecord(at(day1, 9), 72.0), StepsRecord(at(day0, 23), at(day1, 2), 300.0))
    // With these 1000 one-step records, day1 comes to 200 + 1000 = 1200, so every record in the
    // range must be counted.
    repeat(1000) { records += StepsRecord(at(day1, 3), at(day1, 4), 1.0) }
    assertEquals("[{date=$day0, value=71.0}, {date=$day1, value=72.0}]", "${module.call("readDaily", "WEIGHT", "$day0")}")
    assertEquals("[{date=$day0, value=100}, {date=$day1, value=1200}]", "${module.call("readDaily", "STEPS", "$day0")}")
    // A start date two days after day1 is tomorrow, which readDaily rejects.
    assertThrows(IllegalArgumentException::class.java) { module.call("readDaily", "STEPS", "${day1.plusDays(2)}") }
  }

  @Test
  fun readHeightCmGivesTheNewestOrNull() {
    records.clear()
    assertNull(module.call("readHeightCm"))
    // Stored oldest-last, so the expected 1.75 m → 175.0 cm shows the newest record is picked by
    // time, not by list order.
    records += listOf(HeightRecord(at(day1, 0), 1.75), HeightRecord(at(day0, 0), 1.5))
    assertEquals(175.0, module.call("readHeightCm"))
  }

  @Test
  fun isAvailableOnlyWithContextAndService() {
    assertEquals(true, module.call("isAvailable"))
    // Below API 28 healthClient throws, while at API 30 isAvailable reports false instead of
    // throwing.
    setStaticField(Build.VERSION::class.java, "SDK_INT", 27)
    assertThrows(UnsupportedOperationException::class.java) { module.healthClient() }
    setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    assertEquals(false, module.call("isAvailable"))
    module.appContext.reactContext = null
    assertThrows(MissingContextException::class.java) { module.call("readHeightCm") }
  }

  @Test
  fun unsupportedDataPointStopsAggregation() {
    val state = AggregationState(TimeRange(day0.atStartOfDay(), day1.atStartOfDay()), Period.ofDays(1), ::BucketAggregate)
    assertNull(route(1, state, listOf(DataPoint { true })))
  }

  val recorderModule = AudioRecorderModule().apply { appContext.reactContext = context }

  @Test
  fun prepareSendsHeadersOverHttpAndReadsFilesOtherwise() {
    // Port 0 lets the OS pick a free port; the handler keeps the X-Token header and answers 200
    // with no body (-1).
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    var token: String? = null
    server.createContext("/") { token = it.requestHeaders.getFirst("X-Token"); it.sendResponseHeaders(200, -1) }
    server.start()
    recorderModule.call("prepareSource", AudioSource("http://127.0.0.1:${server.address.port}/", mapOf("X-Token" to "t1")), 1.0)
    server.stop(0)
    assertEquals("t1", token)
    // A file URI to a missing path raises FileNotFoundException, so sources that are not http are
    // opened as files.
    assertThrows(FileNotFoundException::class.java) { recorderModule.call("prepareSource", AudioSource("file:///none", null), 1.0) }
  }

  @Test
  fun recordsOnlyWithThePermission() {
    val recorder = AudioRecorder()
    val options = RecordingOptions()
    assertThrows(SecurityException::class.java) { recorderModule.call("startRecording", recorder, options) }
    // Without RECORD_AUDIO the call throws before the recorder starts, so no options are stored.
    assertNull(recorder.options)
    shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
    recorderModule.call("startRecording", recorder, options)
    assertSame(options, recorder.options)
  }

  @Test
  fun uiEvents() = runBlocking {
    val presenter = AggregationPresenter()
    for (event in listOf(ItemClickEvent(), ItemLongClickEvent())) {
      route(0, presenter, event)
      assertSame(event, presenter._eventFlow.value)
    }
    // UNDISPATCHED subscribes before the next route call; a MutableSharedFlow without replay drops
    // an emission that has no subscriber, and await would then never return.
    val action = async(start = CoroutineStart.UNDISPATCHED) { presenter.actionStep.first() }
    route(0, presenter, ScreenEvent())
    assertEquals(Unit, action.await())
  }

  @Test
  fun assetLoadIsLogged() {
    route(2, AppController.AppLoaderTask(AppController.Holder(AppController(Logger("app")))), AssetLoadResult(AssetInfo("a.png", null), 2, 1, 3))
    assertTrue(ShadowLog.getLogsForTag("app")[0].msg.contains("{name=a.png, successfulAssetCount=2, failedAssetCount=1, totalAssetCount=3}"))
  }

  @Test
  fun failingPipeIdsAreLoggedAndDropped() {
    var forwarded: Any? = null
    val next = object : SuspendStep {
      override suspend fun invokeSuspend(value: Any?) = value.also { forwarded = it }
    }
    // The blank ID " " fails CameraIdentifier's check, so it is logged once under PipePresenceSrc
    // and left out, and "0" and "2" reach the next step.
    route(3, next, listOf(PipeRecord("0"), PipeRecord(" "), PipeRecord("2")))
    assertEquals(listOf("0", "2"), (forwarded as List<*>).map { (it as CameraIdentifier).cameraId })
    assertEquals(1, ShadowLog.getLogsForTag("PipePresenceSrc").size)
  }

  @Test
  fun previewBecomesTheStateOtherUpdatesPassAsTheyAre() {
    val published = mutableListOf<Any>()
    // The assertion below expects holder._state as the second item, so a preview update is
    // published carrying the PreviewState, which this callback unwraps.
    val holder = StateHolder { published += (it as? ShowPreviewUpdate)?.surface ?: it }
    val other = StateUpdate()
    route(4, holder, other)
    val surface = CameraSurface()
    route(4, holder, ShowPreviewUpdate(surface))
    assertSame(surface, holder._state!!.surface)
    assertEquals(listOf(other, holder._state), published)
  }

  @Test
  fun valuesReachTheActionOneRequestAtATime() = runBlocking {
    // 1 and 2 arrive at once; 2 comes while the 50 ms action for 1 is still running and is
    // dropped, and 3 arrives after 100 ms when the action is idle, giving [1, 3]. Repeating shows
    // a second collection behaves the same.
    val module = PermissionModule(flow { emit(1); emit(2); delay(100); emit(3) }) { collector, value -> delay(50); collector.emit(value) }
    repeat(2) { assertEquals(listOf(1, 3), module.toList()) }
  }
}

/** The start: Expo's part for both modules, printing what each function gives. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val day = LocalDate.now().minusDays(1)
    // Appends to the shared records list without clearing it.
    records += listOf(StepsRecord(at(day, 22), at(day, 23), 4000.0), HeightRecord(at(day, 22), 1.82))
    val health = HealthConnectModule()
    val audio = AudioRecorderModule()
    for (module in listOf(health, audio)) {
      module.appContext.reactContext = context
      // The default caller answers RESULT_OK, so requestAccess is granted here.
      runBlocking { module.definition().contracts.forEach { it(AppContextActivityResultCaller(context)) } }
    }
    for (name in listOf("isAvailable", "requestAccess", "readHeightCm")) println("$name: ${health.call(name)}")
    println("readDaily: ${health.call("readDaily", "STEPS", "$day")}")
    // The temp file exists but is empty.
    val clip = File.createTempFile("clip", ".m4a").toURI().toString()
    println("prepareSource: ${audio.call("prepareSource", AudioSource(clip, null), 1.0)}")
    println("startRecording: ${audio.call("startRecording", AudioRecorder(), RecordingOptions())}")
  }
}
