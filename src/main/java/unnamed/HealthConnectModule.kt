/*
 * Exposes Health Connect reads to JavaScript: an availability check, a permission request, daily
 * values for a named record type, and the latest height. Each entry point first calls
 * healthClient(), which throws when there is no React context or the SDK status check fails. Daily
 * reads split by record kind. Point-in-time records go to collectDailyValues, which keeps one
 * value per local day. Interval records go to aggregateDaily, where HealthClient.aggregate pages
 * records through StepRouter into an AggregationState whose BucketAggregates prorate each interval
 * by its overlap with the bucket. The permission launcher is assigned by ModuleSetup through
 * RegisterActivityContracts, so requestAccess depends on that registration having run.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.modules.AsyncFunctionBody
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import healthconnect.HealthConnectService
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import kotlin.math.roundToLong
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope

/**
 * Expo module that exposes Health Connect access to JavaScript.
 */
class HealthConnectModule : Module() {

  /**
   * Reading this before ModuleSetup assigns it throws UninitializedPropertyAccessException.
   */
  lateinit var launcher: ResultLauncher

  fun healthClient(): HealthClient {
    val context = appContext.reactContext ?: throw MissingContextException()
    // 1: SDK unavailable, 2: provider needs an update
    when (checkSdkStatus(context, "com.google.android.apps.healthdata")) {
      1 -> throw UnsupportedOperationException("SDK version too low or running in a profile")
      2 -> throw IllegalStateException("Service not available")
    }
    // Both client classes inherit the same read and aggregate shown here, and only their
    // construction arguments differ.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return HealthClient34(context)
    }
    return HealthClientLegacy(context, "com.google.android.apps.healthdata")
  }

  override fun definition() = ModuleDefinition {
    /**
     * Expo module name.
     */
    Name("TrofilogHealth")

    Function("isAvailable", ModuleFunction(this@HealthConnectModule))
    AsyncFunction("requestAccess") Coroutine AccessRequest(this@HealthConnectModule)
    AsyncFunction("readDaily") Coroutine CoroutineBlock(this@HealthConnectModule)
    AsyncFunction("readHeightCm") Coroutine HealthQuery(this@HealthConnectModule)
    // The launcher field gets its value here, when the contract is registered.
    RegisterActivityContracts(ModuleSetup(this@HealthConnectModule))
  }

  companion object {
    /** Read permissions for the record types the module uses. */
    @JvmField
    val permissions = listOf(StepsRecord::class, WeightRecord::class, HeightRecord::class, ActiveCaloriesBurnedRecord::class, TotalCaloriesBurnedRecord::class, BodyFatRecord::class)
      .map { recordType ->
        val name = RecordTypeNames.byType[recordType]
        // Only types listed in RecordTypeNames pass, so StepsRecord, for example, becomes
        // "android.permission.health.READ_STEPS".
        require(name != null) { "Given recordType is not valid : $recordType.simpleName" }
        "android.permission.health.READ_" + name
      }

    /**
     * Reads records from the start of [date] on, page by page, and keeps one value per local day.
     */
    suspend fun collectDailyValues(
      module: HealthConnectModule,
      recordType: KClass<out Record>,
      date: LocalDate,
      timeOf: (Record) -> Instant,
      valueOf: (Record) -> Any?,
    ): List<Map<String, Any?>> {
      // The same system zone sets the start instant and groups record times into local days.
      val zone = ZoneId.systemDefault()
      // Keys are ISO local-date strings, so string order is chronological order; a later record on
      // the same day replaces an earlier one, and with ascending reads the day's last record wins.
      val values = sortedMapOf<String, Any?>()
      var pageToken: String? = null
      do {
        // healthClient() runs again on every page, so its availability checks repeat each
        // iteration.
        val client = module.healthClient()
        val instant = date.atStartOfDay(zone).toInstant()
        // With only a start instant, endInstant is Instant.MAX and the range has no upper bound.
        val timeRange = TimeRange(instant)
        val response =
            client.read(ReadRequest(recordType, timeRange, null, true, 1000, pageToken))
        for (record in response.records) {
          values[timeOf(record).atZone(zone).toLocalDate().toString()] = valueOf(record)
        }
        // The loop stops on the first response with no token.
        pageToken = response.pageToken
      } while (pageToken != null)
      // valueOf must return a Double or null, or this cast throws.
      return values.map { mapOf("date" to it.key, "value" to it.value as Double?) }
    }

    /**
     * Aggregates one metric per day from [date] until now and maps each day's value.
     */
    suspend fun aggregateDaily(
      module: HealthConnectModule,
      spec: AggregateSpec,
      date: LocalDate,
      mapper: (Any?) -> Any?,
    ): List<Map<String, Any?>> {
      val client = module.healthClient()
      val start = date.atStartOfDay()
      val now = LocalDateTime.now()
      // A date in the future makes start not before now, which throws IllegalArgumentException.
      require(start.isBefore(now)) { "end time needs be after start time" }
      // Buckets are one day long and no data-origin filter is applied; mapNotNull drops days that
      // yield no value.
      return client.aggregate(AggregateRequest(setOf(spec), TimeRange(start, now), Period.ofDays(1), emptySet())).mapNotNull {
        val converter = spec.transform
        // The converter's type decides which map is read under spec.key, and a transform of any
        // other type throws.
        val value = when (converter) {
          is LongConverter -> it.value.longValues[spec.key]?.let { amount -> converter(amount) }
          is DoubleConverter -> it.value.doubleValues[spec.key]?.let { amount -> converter(amount) }
          else -> throw NoWhenBranchMatchedException()
        }
        // A null converter result drops that day from the list.
        value?.let { result ->
          mapOf(
            "date" to it.start.toLocalDate().toString(),
            "value" to mapper(result),
          )
        }
      }
    }
  }
}

typealias ResultLauncher = AppContextActivityResultLauncher<List<String>, List<String>>

class MissingContextException : Exception("No React context")

/**
 * Returns 1 below Android P and 3 on API 34 or later; in between, it returns 3 when the provider
 * package is found and 2 when the lookup throws.
 */
fun checkSdkStatus(context: Context, providerPackage: String) = when {
  Build.VERSION.SDK_INT < Build.VERSION_CODES.P -> 1
  Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> 3
  else -> runCatching { context.packageManager.getPackageInfo(providerPackage, 0) }.fold({ 3 }, { 2 })
}

object HealthPermissionContract : AppContextActivityResultContract<List<String>, List<String>> {
  /**
   * The requested permission strings travel as a string-array extra named "permissions".
   */
  override fun createIntent(context: Context, input: List<String>) =
    Intent("androidx.health.ACTION_REQUEST_PERMISSIONS").putExtra("permissions", input.toTypedArray())

  /**
   * Only RESULT_OK with an intent yields the granted list; a cancel, a null intent or a missing
   * extra gives an empty list.
   */
  override fun parseResult(input: List<String>, resultCode: Int, intent: Intent?) =
    intent?.takeIf { resultCode == Activity.RESULT_OK }?.getStringArrayExtra("permissions")?.toList().orEmpty()
}

open class HealthClient {
  fun read(request: ReadRequest) = HealthConnectService.read(request)

  suspend fun aggregate(request: AggregateRequest) = request.specs.flatMap { spec ->
    val state = AggregationState(request.timeRange, request.period) { BucketAggregate(it) }
    var pageToken: String? = null
    do {
      val response = read(ReadRequest(spec.recordType, request.timeRange, request.dataOrigins, true, 1000, pageToken))
      StepRouter(1, state).invokeSuspend(response.records)
      pageToken = response.pageToken
    } while (pageToken != null)
    // Buckets are sorted by start time, so each spec's results come out in time order; for
    // LongConverter specs the total is rounded, so 12.5 becomes 13.
    state.aggregates.map { (start, bucket) ->
      PeriodResult(start).apply {
        if (spec.transform is LongConverter) value.longValues[spec.key] = bucket.total.roundToLong()
        else value.doubleValues[spec.key] = bucket.total
      }
    }
  }
}

class HealthClient34(context: Context) : HealthClient()
class HealthClientLegacy(context: Context, providerPackage: String) : HealthClient()

class TimeRange(val startTime: Instant?, val localStart: LocalDateTime? = null, val localEnd: LocalDateTime? = null) {
  constructor(start: LocalDateTime, end: LocalDateTime) : this(null, start, end)

  /**
   * Both getters throw NullPointerException when the range was built from an instant only.
   */
  val start get() = localStart!!
  val end get() = localEnd!!
  /**
   * Falls back from the explicit instant to the local start in the system zone, then to
   * Instant.MIN.
   */
  val startInstant get() = startTime ?: localStart?.atZone(ZoneId.systemDefault())?.toInstant() ?: Instant.MIN
  val endInstant get() = localEnd?.atZone(ZoneId.systemDefault())?.toInstant() ?: Instant.MAX
}

class ReadRequest(val recordType: KClass<out Record>, val timeRange: TimeRange, val dataOrigins: Set<String>?, val ascending: Boolean, val pageSize: Int, val pageToken: String?)

class ReadResponse(val records: List<Record>, val pageToken: String?)

class AggregateRequest(val specs: Set<AggregateSpec>, val timeRange: TimeRange, val period: Period, val dataOrigins: Set<String>)

class AggregateSpec(val recordType: KClass<out Record>, val key: String, val transform: Any)

fun interface LongConverter { operator fun invoke(value: Long): Any? }
fun interface DoubleConverter { operator fun invoke(value: Double): Any? }

class AggregateValues {
  val longValues = mutableMapOf<String, Long>()
  val doubleValues = mutableMapOf<String, Double>()
}

class PeriodResult(val start: LocalDateTime, val value: AggregateValues = AggregateValues())

class AggregationState(val range: TimeRange, val period: Period, val factory: (TimeRange) -> BucketAggregate) {
  val aggregates = sortedMapOf<LocalDateTime, BucketAggregate>()

  fun align(time: LocalDateTime): LocalDateTime {
    var start = range.start
    // Steps from range.start by whole periods: with a one-day period, a time 2.5 days in returns
    // start plus 2 days. This needs a local start, or range.start throws.
    while (start.plus(period) <= time) start = start.plus(period)
    return start
  }
}

class BucketAggregate(val range: TimeRange) {
  var total = 0.0

  fun add(point: DataPoint) {
    val r = point as Record
    // Point records add their full value, while interval records add value times overlap over
    // duration: 100 steps over 2 hours with 30 minutes inside the bucket add 100 × 1800000 /
    // 7200000 = 25.
    total += if (r !is DateValue) r.value
    else r.value * Duration.between(maxOf(r.instant, range.startInstant), minOf(r.endInstant, range.endInstant)).toMillis() / Duration.between(r.instant, r.endInstant).toMillis()
  }
}

fun interface DataPoint {
  fun contains(range: TimeRange): Boolean
}

abstract class Record(val instant: Instant, val value: Double, val zone: ZoneId? = null, val endZone: ZoneId? = null) : DataPoint

open class InstantValue(instant: Instant, value: Double) : Record(instant, value) {
  /**
   * Half-open test: the start is inclusive and the end is exclusive.
   */
  override fun contains(range: TimeRange) = instant >= range.startInstant && instant < range.endInstant
}

open class DateValue(instant: Instant, val endInstant: Instant, value: Double) : Record(instant, value) {
  /**
   * Intervals that only touch the range at an endpoint do not count as overlapping.
   */
  override fun contains(range: TimeRange) = instant < range.endInstant && endInstant > range.startInstant
}

class StepsRecord(start: Instant, end: Instant, count: Double) : DateValue(start, end, count)
class WeightRecord(time: Instant, kilograms: Double) : InstantValue(time, kilograms)
class HeightRecord(time: Instant, metres: Double) : InstantValue(time, metres)
class ActiveCaloriesBurnedRecord(start: Instant, end: Instant, kilocalories: Double) : DateValue(start, end, kilocalories)
class TotalCaloriesBurnedRecord(start: Instant, end: Instant, kilocalories: Double) : DateValue(start, end, kilocalories)
class BodyFatRecord(time: Instant, percent: Double) : InstantValue(time, percent)

object RecordTypeNames {
  val byType = mapOf(
    StepsRecord::class to "STEPS",
    WeightRecord::class to "WEIGHT",
    HeightRecord::class to "HEIGHT",
    ActiveCaloriesBurnedRecord::class to "ACTIVE_CALORIES_BURNED",
    TotalCaloriesBurnedRecord::class to "TOTAL_CALORIES_BURNED",
    BodyFatRecord::class to "BODY_FAT",
  )
}

class ModuleFunction(val module: HealthConnectModule) : () -> Any? {
  /**
   * Returns true when building the client succeeds, and false for any exception.
   */
  override fun invoke() = runCatching { module.healthClient() }.isSuccess
}

class AccessRequest(val module: HealthConnectModule) : AsyncFunctionBody {
  override suspend fun invoke(scope: CoroutineScope, arguments: Array<Any?>): Any? {
    // This is called for its checks, which throw before the permission screen is launched.
    module.healthClient()
    // Returns true only if every requested permission string comes back granted.
    return module.launcher.launch(HealthConnectModule.permissions).containsAll(HealthConnectModule.permissions)
  }
}

class CoroutineBlock(val module: HealthConnectModule) : AsyncFunctionBody {
  override suspend fun invoke(scope: CoroutineScope, arguments: Array<Any?>): Any? {
    // The name is matched against the type names, so "WEIGHT" selects WeightRecord; an unknown
    // name throws NoSuchElementException.
    val recordType = RecordTypeNames.byType.entries.first { it.value == arguments[0] }.key
    // The date string must be ISO-8601, or parse throws.
    val date = LocalDate.parse(arguments[1] as String)
    // Point-in-time types pass their Double value, which meets the cast in collectDailyValues.
    if (!DateValue::class.java.isAssignableFrom(recordType.java)) {
      return HealthConnectModule.collectDailyValues(module, recordType, date, { it.instant }, { it.value })
    }
    // Step totals come back as rounded longs, and calorie totals as doubles.
    val transform = if (recordType == StepsRecord::class) LongConverter { it } else DoubleConverter { it }
    return HealthConnectModule.aggregateDaily(module, AggregateSpec(recordType, "total", transform), date) { it }
  }
}

class HealthQuery(val module: HealthConnectModule) : AsyncFunctionBody {
  /**
   * Descending order with page size 1 returns the newest height, and metres times 100 gives
   * centimetres, so 1.75 becomes 175.0; with no record the result is null.
   */
  override suspend fun invoke(scope: CoroutineScope, arguments: Array<Any?>) =
    module.healthClient().read(ReadRequest(HeightRecord::class, TimeRange(Instant.MIN), null, false, 1, null)).records.firstOrNull()?.let { it.value * 100 }
}

class ModuleSetup(val module: HealthConnectModule) : suspend (AppContextActivityResultCaller) -> Unit {
  override suspend fun invoke(caller: AppContextActivityResultCaller) {
    // Stores the launcher that requestAccess later uses.
    module.launcher = caller.registerForActivityResult(HealthPermissionContract)
  }
}
