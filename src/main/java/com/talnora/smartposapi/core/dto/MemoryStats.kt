package com.talnora.smartposapi.core.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Memory usage information.
 *
 * @property storages List of memory usage
 */
@Parcelize
data class MemoryStats(
    val storages: List<Usage>
) : Parcelable {
    /**
     * Enum representing memory usage stats unit.
     */
    @Parcelize
    @Suppress("unused", "EnumNaming", "EnumEntryName")
    enum class MemoryStatsUnit : Parcelable {
        /** Bytes */
        B,

        /** Kilobytes */
        KB,

        /** Megabytes */
        MB,

        /** Gigabytes */
        GB,

        /** Terabytes */
        TB
    }

    /**
     * Enum representing memory usage stats.
     *
     * @property usageName Storage unit name.
     */
    @Parcelize
    @Suppress("unused")
    enum class DefaultStorageName(val usageName: String) : Parcelable {
        /** Memory (RAM) */
        MEMORY("Memory"),

        /** Swap */
        SWAP("Swap"),

        /** Cache */
        CACHE("Cache"),

        /** External */
        EXTERNAL("External"),

        /** Unknown */
        UNKOWN("Unknown"),
    }

    /**
     * Usage information.
     *
     * @property name Storage unit name.
     * @property used Used memory.
     * @property free Free memory.
     * @property buffer Buffer memory.
     * @property cache Cache memory.
     * @property total Total memory.
     * @property unit Memory usage unit.
     */
    @Parcelize
    data class Usage(
        val name: String,
        val used: Float,
        val free: Float,
        val total: Float,
        val buffer: Float = 0f,
        val cache: Float = 0f,
        val unit: MemoryStatsUnit = MemoryStatsUnit.MB,
    ) : Parcelable
}
