/*
 * Room type converters that map each column type the entities use to a value SQLite can store: an
 * Instant becomes epoch millis (INTEGER) and each enum becomes its constant name (TEXT). Every
 * type has a matching pair of converters, one for each direction.
 */
package com.altalin.data.local.converter

import androidx.room.TypeConverter

import com.altalin.data.local.entity.LocalAvailability
import com.altalin.data.local.entity.OriginalRequestState
import com.altalin.data.local.entity.SyncStatus
import com.altalin.data.local.entity.TransferState
import com.altalin.domain.transfer.AssetKind

import java.time.Instant

/**
 * Stores [Instant] as epoch millis so Room can persist/filter timestamps as INTEGER.
 *
 * Also stores the enums as their name strings.
 */
class Converters {
    /**
     * Nulls pass through in both directions, so nullable timestamp columns stay NULL. toEpochMilli
     * keeps only millisecond precision, so anything finer in an Instant is dropped.
     */
    @TypeConverter
    fun instantToEpochMillis(instant: Instant?): Long? = instant?.toEpochMilli()

    @TypeConverter
    fun epochMillisToInstant(value: Long?): Instant? = value?.let { Instant.ofEpochMilli(it) }

    @TypeConverter
    fun syncStatusToName(status: SyncStatus): String = status.name

    /**
     * valueOf throws IllegalArgumentException when a stored name matches no constant. Renaming an
     * enum constant therefore breaks reading existing rows, and the raw SQL literals such as
     * 'FULL_LOCAL' or 'PENDING' also rely on these names.
     */
    @TypeConverter
    fun nameToSyncStatus(value: String): SyncStatus = SyncStatus.valueOf(value)

    @TypeConverter
    fun transferStateToName(state: TransferState): String = state.name

    @TypeConverter
    fun nameToTransferState(value: String): TransferState = TransferState.valueOf(value)

    @TypeConverter
    fun localAvailabilityToName(value: LocalAvailability): String = value.name

    @TypeConverter
    fun nameToLocalAvailability(value: String): LocalAvailability = LocalAvailability.valueOf(value)

    @TypeConverter
    fun assetKindToName(value: AssetKind): String = value.name

    @TypeConverter
    fun nameToAssetKind(value: String): AssetKind = AssetKind.valueOf(value)

    @TypeConverter
    fun originalRequestStateToName(value: OriginalRequestState): String = value.name

    @TypeConverter
    fun nameToOriginalRequestState(value: String): OriginalRequestState =
        OriginalRequestState.valueOf(value)
}
