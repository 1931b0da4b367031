/*
 * Binary node of a capability expression tree. `evaluate` passes both children to the operator
 * constant, which combines their results against the given capabilities. `reduce` moves into one
 * child. Size, equality and hash are all built from the operator and both children, and `toString`
 * prints the expression in infix form with parentheses.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Capabilities
import java.util.Objects

class BinaryCapabilityExpression(val operator: Operator, val left: CapabilityExpression, val right: CapabilityExpression) : CapabilityExpression {
        
    /**
     * `left` picks the child. With `recursive`, the walk then always follows left children, so
     * `((a or b) and c).reduce(false, true)` gives `c.reduce(true, true)`.
     */
    override fun reduce(left: Boolean, recursive: Boolean): CapabilityExpression {
        val node = if (left) this.left else this.right
        return if (recursive) node.reduce(true, true) else node
    }
    
    override fun evaluate(capabilities: Capabilities): Boolean {
        return operator.evaluate(capabilities, left, right)
    }
    
    override fun equals(other: Any?): Boolean {
        // Equality depends on operand order, so `(a or b)` does not equal `(b or a)`.
        return other is BinaryCapabilityExpression && (other === this || operator == other.operator && left == other.left && right == other.right)
    }
    
    override val size: Int
        get() = left.size + right.size
    
    override fun hashCode(): Int {
        return Objects.hash(operator, left, right)
    }
    
    override fun toString(): String {
        return "($left $operator $right)"
    }
    
    enum class Operator {
        
        OR {
            override fun evaluate(capabilities: Capabilities, left: CapabilityExpression, right: CapabilityExpression): Boolean {
                // `or` and `and` do not short-circuit, so both sides are always evaluated.
                return left.evaluate(capabilities) or right.evaluate(capabilities)
            }
        },
        
        AND {
            override fun evaluate(capabilities: Capabilities, left: CapabilityExpression, right: CapabilityExpression): Boolean {
                return left.evaluate(capabilities) and right.evaluate(capabilities)
            }
        },
        
        XOR {
            override fun evaluate(capabilities: Capabilities, left: CapabilityExpression, right: CapabilityExpression): Boolean {
                return left.evaluate(capabilities) xor right.evaluate(capabilities)
            }
        };
        
        abstract fun evaluate(capabilities: Capabilities, left: CapabilityExpression, right: CapabilityExpression): Boolean
        
        override fun toString(): String {
            // Lower case makes the output read like `(a and b)`.
            return name.lowercase()
        }
        
    }
    
}
