package unnamed

import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import kotlin.reflect.KClass

/**
 * Expo module that exposes Health Connect access to JavaScript.
 */
class HealthConnectModule : Module() {

  lateinit var launcher: ResultLauncher

  fun healthClient(): HealthClient {
    // Without a React context there is no client, so every caller fails here.
    val context = appContext.reactContext ?: throw MissingContextException(7)
    // 1: SDK unavailable, 2: provider needs an update
    when (checkSdkStatus(context, "com.google.android.apps.healthdata")) {
      1 -> throw UnsupportedOperationException("SDK version too low or running in a profile")
      2 -> throw IllegalStateException("Service not available")
    }
    // API 34 and later use HealthClient34; older versions go through the provider package.
    if (Build.VERSION.SDK_INT >= 34) {
      return HealthClient34(context, 20)
    }
    return HealthClientLegacy(context, "com.google.android.apps.healthdata")
  }

  override fun definition() = ModuleDefinition {
    /**
     * Expo module name.
     */
    Name("TrofilogHealth")

    Function("isAvailable", ModuleFunction(3, this@HealthConnectModule))
    AsyncFunction("requestAccess") Coroutine AccessRequest(null, this@HealthConnectModule)
    AsyncFunction("readDaily") Coroutine CoroutineBlock(null, this@HealthConnectModule, 4)
    AsyncFunction("readHeightCm") Coroutine HealthQuery(null, this@HealthConnectModule, 1)
    RegisterActivityContracts(ModuleSetup(this@HealthConnectModule, null, 22))
  }

  companion object {
    /** Read permissions for the record types the module uses. */
    @JvmField
    val permissions = listOf(fa7::class, t00::class, pr2::class, fb6::class, gk1::class, n5::class)
      .map { recordType ->
        val name = RecordTypeNames.byType[recordType]
        // An unmapped record type fails this require while the companion is initialized, so the
        // whole class becomes unusable.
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
      filter: (Record) -> Instant,
      lt: (Record) -> Any?,
    ): List<Map<String, Any?>> {
      val id = ZoneId.systemDefault()
      // Keys are ISO date strings, so sorting them puts the days in order. A later record for the
      // same day overwrites an earlier one.
      val values = sortedMapOf<String, Any?>()
      var pageToken: String? = null
      do {
        // The client is fetched again for each page, so the SDK status is rechecked every time.
        val client = module.healthClient()
        val instant = date.atStartOfDay(id).toInstant()
        val timeRange = TimeRange(instant, null, 14)
        val response =
            client.read(ReadRequest(recordType, timeRange, null, true, 1000, pageToken, 4))
        for (record in response.records) {
          values[filter(record).atZone(id).toLocalDate().toString()] = lt(record)
        }
        pageToken = response.pageToken
      } while (pageToken != null)
      // lt must return a Double or null, or this cast throws.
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
      val set = setOf(spec)
      val time = date.atStartOfDay()
      val time1 = LocalDateTime.now()
      // A future date fails here; today passes except at exactly midnight.
      require(time.isBefore(time1)) { "end time needs be after start time" }
      val timeRange = TimeRange(null, null, time, time1)
      val period = Period.ofDays(1)
      // Days with no value under spec.key are left out instead of being returned as null.
      return client.aggregate(AggregateRequest(set, timeRange, period, emptySet())).mapNotNull {
        val converter = spec.transform
        val value = when (converter) {
          is LongConverter -> it.value.longValues[spec.key]?.let { amount -> converter(amount) }
          is DoubleConverter -> it.value.doubleValues[spec.key]?.let { amount -> converter(amount) }
          else -> throw NoWhenBranchMatchedException()
        }
        value?.let { result ->
          mapOf(
            "date" to it.end.toLocalDate().toString(),
            "value" to mapper(result),
          )
        }
      }
    }
  }
}
