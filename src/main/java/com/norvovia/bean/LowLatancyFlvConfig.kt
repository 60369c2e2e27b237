/*
 * An immutable set of low-latency FLV playback settings that can travel in an Android Parcel. The
 * defaults give a disabled config with rate 1.0 and zeroed limits. The Parcel constructor reads
 * the eight fields in the same order that writeToParcel writes them, and CREATOR rebuilds
 * instances from that stream.
 */
package com.norvovia.bean

import android.os.Parcel
import android.os.Parcelable

data class LowLatancyFlvConfig @JvmOverloads constructor(
    val enable: Boolean = false,
    val maxTargetBufferToPlay: Int=0,
    val minTargetBufferToPlay: Int=0,
    val expectedAdjustmentTime: Int=0,
    val maxPlaybackRate: Double=1.0,
    val minIntervalTimeFromNormalToAccelerated: Int=0,
    val minPeriodTimeOfMaxCountOfAcceleration: Int=0,
    val maxCountOfAccelerationInPeriodTime: Int=0,
    ) : Parcelable {
    /**
     * The read order must match writeToParcel exactly; reordering or adding a field on only one
     * side shifts every later value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readDouble(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The Boolean is stored as 1 or 0 because the Parcel constructor reads it back as an int
        // and tests it against 0.
        parcel.writeInt(if (enable) 1 else 0)
        parcel.writeInt(maxTargetBufferToPlay)
        parcel.writeInt(minTargetBufferToPlay)
        parcel.writeInt(expectedAdjustmentTime)
        // This is the only Double, so it must stay at the same position on both the write and read
        // sides.
        parcel.writeDouble(maxPlaybackRate)
        parcel.writeInt(minIntervalTimeFromNormalToAccelerated)
        parcel.writeInt(minPeriodTimeOfMaxCountOfAcceleration)
        parcel.writeInt(maxCountOfAccelerationInPeriodTime)
    }

    /**
     * Zero means no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Parcelable needs.
     */
    companion object CREATOR : Parcelable.Creator<LowLatancyFlvConfig> {
        override fun createFromParcel(parcel: Parcel): LowLatancyFlvConfig {
            return LowLatancyFlvConfig(parcel)
        }

        override fun newArray(size: Int): Array<LowLatancyFlvConfig?> {
            return arrayOfNulls(size)
        }
    }

}
