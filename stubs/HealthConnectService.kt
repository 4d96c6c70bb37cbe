// Stand-in for the Health Connect service: holds records, reads them by pages.
package healthconnect

import unnamed.*

object HealthConnectService {
  val records = mutableListOf<Record>()

  fun read(request: ReadRequest): ReadResponse {
    val found = records.filter { request.recordType.isInstance(it) && it.contains(request.timeRange) }
      .sortedBy { it.instant }
      .let { if (request.ascending) it else it.reversed() }
    // Tokens here are plain list offsets; the real service's are opaque.
    val from = request.pageToken?.toInt() ?: 0
    val to = minOf(from + request.pageSize, found.size)
    return ReadResponse(found.subList(from, to), if (to < found.size) to.toString() else null)
  }
}
