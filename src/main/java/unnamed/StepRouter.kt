/*
 * Resumes one of five unrelated suspended tasks, chosen by caseIndex, and casts both the incoming
 * value and the stored payload to the types that branch expects. An unmatched pairing throws
 * ClassCastException. The branches forward UI events to a presenter, log an asset-load result,
 * turn pipe records into camera identifiers for a follow-up step, sort data points into
 * period-sized buckets, and publish state updates under a lock. Every branch returns Unit, except
 * that the bucketing branch returns null on an unsupported point.
 */
package unnamed

import android.util.Log
import java.time.LocalDateTime
import java.time.ZoneId

class StepRouter(
    val caseIndex: Int,
    val payload: Any?
) : SuspendStep {
    override suspend fun invokeSuspend(value: Any?): Any? {
        when (caseIndex) {
            0 -> {
                val event = value as UiEvent
                val presenter = payload as AggregationPresenter
                when (event) {
                    is ItemClickEvent -> presenter._eventFlow.value = event
                    is ItemLongClickEvent -> presenter._eventFlow.value = event
                    is ScreenEvent -> presenter.actionStep.emit(Unit)
                }
                return Unit
            }
            2 -> {
                val result = value as AssetLoadResult
                val task = payload as AppController.AppLoaderTask
                // The four names bind by AssetLoadResult's component order, not by property name.
                val (assetInfo, successCount, failureCount, totalCount) = result
                val logger = (task.holder.controller as AppController).logger
                val fields = mapOf(
                    "assetInfo" to mapOf(
                        "name" to assetInfo.name,
                        "successfulAssetCount" to successCount,
                        "failedAssetCount" to failureCount,
                        "totalAssetCount" to totalCount
                    )
                )
                logger.log("AppController appLoaderTask didLoadAsset: $fields", LogLevel.None, null, assetInfo.detail)
                return Unit
            }
            3 -> {
                val data = value as List<PipeRecord>
                val nextStep = payload as SuspendStep
                // Records whose identifier creation throws are logged and dropped, so ids can be
                // shorter than data; nextStep still runs when ids is empty.
                val ids = data.mapNotNull {
                    try {
                        createCameraIdentifier(it.pipeId, null, null)
                    } catch (e: Exception) {
                        Log.w("PipePresenceSrc", "Failed to create CameraIdentifier for pipeId: ${it.pipeId}", e)
                        null
                    }
                }
                nextStep.invokeSuspend(ids)
                return Unit
            }
            1 -> {
                val dataPoints = value as List<DataPoint>
                val state = payload as AggregationState
                for (dp in dataPoints) {
                    if (!dp.contains(state.range)) continue

                    // The cursor starts at the range start and moves forward to the point's
                    // aligned start if that start is later.
                    var cursor = state.range.start
                    val rawStart = when (dp) {
                        is InstantValue -> LocalDateTime.ofInstant(dp.instant, dp.zone ?: ZoneId.systemDefault()).let(state::align)
                        is DateValue -> LocalDateTime.ofInstant(dp.instant, dp.zone ?: ZoneId.systemDefault()).let(state::align)
                        else -> {
                            Logger.warn("Unsupported value for aggregation: ", dp)
                            // Returning here abandons the remaining points; buckets already filled
                            // keep their entries.
                            return null
                        }
                    }
                    if (cursor < rawStart) cursor = rawStart

                    val dpEnd = when (dp) {
                        is InstantValue -> cursor
                        is DateValue -> LocalDateTime.ofInstant(dp.endInstant, dp.endZone ?: ZoneId.systemDefault()).let(state::align)
                        else -> {
                            Logger.warn("Unsupported value for aggregation: ", dp)
                            return null
                        }
                    }

                    while (cursor <= dpEnd && cursor < state.range.end) {
                        // The last bucket is clipped to the range end. With a range of 00:00–02:30
                        // and a one-hour period, the buckets are 00:00–01:00, 01:00–02:00 and
                        // 02:00–02:30.
                        val next = cursor.plus(state.period).coerceAtMost(state.range.end)
                        val range = TimeRange(cursor, next)
                        if (dp.contains(range)) {
                            // Buckets are keyed by their start time, and factory runs only the
                            // first time a start is seen. Later points that cover the same slot
                            // are added to the existing aggregate.
                            state.aggregates.getOrPut(cursor) {
                                state.factory(range)
                            }.add(dp)
                        }
                        cursor = cursor.plus(state.period)
                    }
                }
                return Unit
            }
            else -> {
                val update = value as StateUpdate
                val holder = payload as StateHolder
                // Holding the lock keeps the state assignment and its publish together relative to
                // other code synchronizing on holder.lock.
                synchronized(holder.lock) {
                    when (update) {
                        is ShowPreviewUpdate -> PreviewState(update.surface as CameraSurface).let {
                            holder._state = it
                            holder.publish(ShowPreviewUpdate(it))
                        }
                        else -> holder.publish(update)
                    }
                }
                return Unit
            }
        }
    }
}
