/*
 * Walks an object graph by reflection and stores formatted values for every Bind-annotated member
 * in the shared LocalisedFields. scan seeds an identity set and calls scanType, which reads
 * instance members through scanMembers, scanElement and readElement, then repeats for the type's
 * interfaces and in-package superclasses. The set stops revisits on cyclic graphs and is returned
 * as the objects reached. Only values whose package starts with the root object's package are
 * descended into.
 */
package io.renbeza.client.meta.format

import java.lang.reflect.AccessibleObject
import java.lang.reflect.AnnotatedElement
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Member
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID

/** Scans formattable objects and binds receipt data- and formatting information. */
class AnnotationScanner(
    private val data: LocalisedFields,
) {

    /**
     * Reads the member before checking annotations, so every non-static field is read and every
     * zero-argument method is invoked even without Bind. A Bind member returns null, so its value
     * is formatted but never descended into.
     */
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    private fun scanElement(
        target: Any?,
        element: AnnotatedElement,
        pkg: String,
        targets: MutableSet<Any?>,
    ): Any? {
        val value = readElement(target, element)
        for (annotation in element.annotations) {
            when (annotation) {
                is Bind -> {
                    for (name in annotation.field.map { it.normalizeFieldName() }) {
                        val field = data.getField(name)
                        data.putLocalisedValue(name, data
                            .formatField(
                                name,
                                field?.name,
                                value,
                                annotation.format
                            ))
                    }
                    // Adding the value here also makes any later scanType on that object return at
                    // once.
                    if (value.isInPackage(pkg)) {
                        targets.add(value)
                    }
                    return null
                }
                else -> Unit
            }
        }

        // Unannotated in-package values go back to the caller for recursion; nulls and foreign
        // values end the branch.
        return if (value.isInPackage(pkg)) {
            value
        } else {
            null
        }
    }

    /**
     * Access is opened only for this read and closed again in finally, even when the getter
     * throws.
     */
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    private fun readElement(target: Any?, element: AnnotatedElement) = (element as AccessibleObject)
        .run {
            try {
                isAccessible = true
                when (this) {
                    is Method -> invoke(target)
                    is Field -> get(target)
                    else -> error("!$this ~ $target")
                }
            } finally {
                isAccessible = false
            }
        }

    /**
     * A class without a package gets a random name that practically no other package starts with,
     * so such a root object is scanned without descending further.
     */
    private fun Class<*>.packageOf() = `package`
        ?.name
        ?: UUID
            .randomUUID()
            .toString()

    fun scan(target: Any?): Set<Any?> {
        return if (target == null) {
            setOf()
        } else {
            // Identity semantics keep objects that are equal by equals apart and avoid calling
            // their hashCode.
            Collections.newSetFromMap(IdentityHashMap<Any?, Boolean>())
                .apply {
                    try {
                        scanType(
                            target,
                            target.javaClass,
                            target.javaClass.packageOf(),
                            this
                        )
                    } catch (e: Exception) {
                        // A failure partway through is reported to the caller.
                        throw IllegalStateException("Scan failed for ${target.javaClass.name}", e)
                    }
                }
        }
    }

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    private fun scanMembers(
        target: Any?,
        type: Class<*>,
        pkg: String,
        targets: MutableSet<Any?>,
    ) {
        for (field in type.declaredFields
            .filter { it.isInstanceMember() }) {
            scanElement(target, field, pkg, targets)
                ?.also {
                    scanType(
                        it,
                        it.javaClass,
                        pkg,
                        targets,
                    )
                }
        }

        // Only parameterless methods qualify, since invoke is called without arguments.
        for (method in type.declaredMethods
            .filter { it.isInstanceMember() }
            .filter { it.parameterTypes.isEmpty() }) {
            scanElement(target, method, pkg, targets)
                ?.also {
                    scanType(
                        it,
                        it.javaClass,
                        pkg,
                        targets,
                    )
                }
        }
    }

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    private fun scanType(
        target: Any?,
        type: Class<*>,
        pkg: String,
        targets: MutableSet<Any?>,
        zuper: Boolean = false,
    ) {
        // Supertype passes reuse the already recorded target, so they skip the visited check.
        if (!zuper && !targets.add(target)) {
            return
        }
        scanMembers(
            target,
            type,
            pkg,
            targets
        )

        // Interfaces are followed regardless of package; invoking their methods dispatches to the
        // target's implementation.
        type.interfaces
            .forEach {
                scanType(
                    target,
                    it,
                    pkg,
                    targets,
                    true
                )
            }

        // superclass is null for interfaces and Object, and isInPackage(null) is false, so the
        // chain stops there or at the first class outside pkg.
        type.superclass
            .takeIf { it.isInPackage(pkg) }
            ?.run {
                scanType(
                    target,
                    this@run,
                    pkg,
                    targets,
                    true
                )
            }
    }

    /**
     * Prefix match: with pkg io.renbeza.client.meta, a class in io.renbeza.client.meta.format
     * counts as inside. A Class argument is tested by the package of the class it represents.
     */
    private fun Any?.isInPackage(pkg: String): Boolean {
        return this != null && ((this as? Class<*>
            ?: this.javaClass)
                .packageOf()
            .startsWith(pkg))
    }

    private fun Member.isInstanceMember() = !Modifier.isStatic(modifiers)

    override fun toString() = data.toString()
}
