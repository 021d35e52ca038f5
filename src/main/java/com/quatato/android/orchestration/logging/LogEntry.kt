package com.quatato.android.orchestration.logging

/**
 * A log message with the code that identifies it. Messages may hold "{}" placeholders, which
 * Gradle's logger fills with the arguments given beside them.
 */
interface LogEntry {
    val code: Int
    val message: String
}
