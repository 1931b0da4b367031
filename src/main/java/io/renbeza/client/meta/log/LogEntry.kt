/*
 * Mutable, pooled log record that also crosses processes as a Parcelable. setup fills the fields
 * and reset clears them; origin raises a reference count, release lowers it and hands the entry to
 * LogTag.pool at zero, and tryReuse reclaims it. Entries rebuilt from a parcel come from the same
 * pool and are marked remote.
 */
package io.renbeza.client.meta.log

import android.os.Parcel
import android.os.Parcelable
import io.renbeza.client.meta.logging2.LogRecord
import java.util.Objects
import kotlin.math.sign

class LogEntry() : Parcelable, LogRecord {

    private var level: Int? = null
    private var versionName: String? = null
    private var rootName: String? = null
    private var module: String? = null
    private var file: String? = null
    private var processName: String? = null
    private var threadName: String? = null
    private var serverTime: Long? = null
    private var deviceTime: Long? = null
    private var sequenceNumber: Int? = null
    private var remote: Boolean = false

    /**
     * Overwrites every field and returns this for chaining. Getters read differently named fields:
     * tag reads file, className reads processName, fileName reads module.
     */
    fun setup(
        module: String?,
        version: String?,
        sequence: Int,
        serverTime: Long?,
        deviceTime: Long,
        level: Int,
        root: String,
        tag: String,
        process: String,
        thread: String,
        remote: Boolean = false,
    ): LogEntry {
        this.module = module
        this.versionName = version
        this.sequenceNumber = sequence
        this.serverTime = serverTime
        this.deviceTime = deviceTime
        this.level = level
        this.rootName = root
        this.file = tag
        this.processName = process
        this.threadName = thread
        this.remote = remote
        return this
    }

    /**
     * These getters throw if setup has not run or reset has cleared the fields; only fileName,
     * version and sequence tolerate nulls.
     */
    override val priority: Int get() = level!!

    override val tag: String get() = file!!

    override val line: Int get() = sequenceNumber!!

    override val thread: String get() = threadName!!

    override val className: String get() = processName!!

    override val fileName: String? get() = module

    override val root: String get() = rootName!!

    override val version: String? get() = versionName

    /**
     * sequence returns the server time, which may be null; the entry's sequence number is
     * returned by line.
     */
    override val sequence: Long? get() = serverTime

    override val timestamp: Long get() = deviceTime!!

    /**
     * Starts at 1 for the holder that created the entry; reset leaves it untouched.
     */
    private var refCount: Int = 1

    /**
     * Each read adds a reference, so every origin must be paired with one release or the entry
     * never returns to the pool.
     */
    override val origin: LogEntry
        get() {
            synchronized(this) {
                refCount++
            }
            return this
        }

    /**
     * The count changes under the lock, but the pool handoff happens outside it. Example: a fresh
     * entry at 1, one origin read makes 2, two releases bring it to 0 and back to the pool.
     */
    override fun release(): Int {
        val count = synchronized(this) {
            --refCount
        }

        // Unreferenced entries go back to the pool.
        if (count == 0) {
            LogTag.pool.release(this)
        }

        return count
    }

    /**
     * Moves the count from 0 back to 1 under the lock, so two callers cannot both claim the entry;
     * an entry still held yields null.
     */
    fun tryReuse(): LogEntry? {
        return synchronized(this) {
            if (refCount == 0) {
                refCount = 1
                this
            } else {
                null
            }
        }
    }

    /**
     * Returns the previous sequence number, or 0 if unset, before clearing every field.
     */
    fun reset(): Int {
        val sequence = sequenceNumber ?: 0
        module = null
        versionName = null
        this.sequenceNumber = null
        serverTime = null
        deviceTime = null
        level = null
        rootName = null
        file = null
        processName = null
        threadName = null
        this.remote = false
        return sequence
    }

    override fun toString(): String {
        return file ?: "null"
    }

    override fun compareTo(other: LogRecord): Int {
        val sequence = ((sequenceNumber ?: 0) - other.line).sign
        return if (sequence == 0) {
            ((deviceTime ?: 0L) - other.timestamp).sign
        } else {
            sequence
        }
    }

    /**
     * Compares only sequence number and device time, matching hashCode, so entries differing in
     * level or thread can still be equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is LogEntry) {
            return false
        }
        if (other === this) {
            return true
        }

        return sequenceNumber == other.sequenceNumber
                && deviceTime == other.deviceTime
    }

    fun isRemote(): Boolean = remote

    fun setRemote(value: Boolean) {
        remote = value
    }

    /**
     * Write order must match fromParcel. Sequence number, device time and level must be set, and
     * remote is not written.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(module)
        parcel.writeString(versionName)
        parcel.writeInt(sequenceNumber!!)
        // A missing server time is written as -1.
        parcel.writeLong(serverTime ?: -1L)
        parcel.writeLong(deviceTime!!)
        parcel.writeInt(level!!)
        parcel.writeString(rootName)
        parcel.writeString(file)
        parcel.writeString(processName)
        parcel.writeString(threadName)
    }

    override fun hashCode(): Int {
        return Objects.hash(
            sequenceNumber,
            deviceTime
        )
    }


    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LogEntry> {
        override fun createFromParcel(parcel: Parcel): LogEntry {
            // Parcel reads reuse pooled entries instead of allocating new ones.
            return LogTag.pool.obtain().fromParcel(parcel)
        }

        override fun newArray(size: Int): Array<LogEntry?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Arguments are evaluated left to right, so the remaining reads follow the written order:
     * device time, level, then root, tag, process and thread, each of which must be non-null. Any
     * negative server time, not only -1, becomes null.
     */
    fun fromParcel(parcel: Parcel): LogEntry {
        val module = parcel.readString()
        val version = parcel.readString()
        val sequence = parcel.readInt()
        val serverTime = parcel.readLong()
        return setup(
            module,
            version,
            sequence,
            if (serverTime < 0L) null else serverTime,
            parcel.readLong(),
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            true,
        )
    }

}
