/*
 * Serializable message holding a package name to launch; equality, hash code and text form all
 * come from that one name.
 */
package messages

import kotlinx.serialization.Serializable

@Serializable
class LaunchMessage(
    val packageName: String
) {
    override fun equals(other: Any?): Boolean = other is LaunchMessage && other.packageName == packageName

    override fun hashCode(): Int = packageName.hashCode()
    override fun toString(): String = "LaunchMessage(packageName=$packageName)"
}
