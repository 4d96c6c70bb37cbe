// Stand-in for the Health Connect service: holds records and reads them a page at a time.
package healthconnect

import unnamed.ReadRequest
import unnamed.ReadResponse
import unnamed.Record

object HealthConnectService {
  val records = mutableListOf<Record>()

  fun read(request: ReadRequest): ReadResponse {
    val found = records.filter { request.recordType.isInstance(it) && it.contains(request.timeRange) }
      .sortedBy { it.instant }
      .let { if (request.ascending) it else it.reversed() }
    val from = request.pageToken?.toInt() ?: 0
    val to = minOf(from + request.pageSize, found.size)
    return ReadResponse(found.subList(from, to), if (to < found.size) to.toString() else null)
  }
}
