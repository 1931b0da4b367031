package io.renbeza.client.domain

/**
 * The tip of a [Transaction], optionally for an employee.
 */
interface Tip {

    val amount: Amount

    val employeeReference: String?

}
