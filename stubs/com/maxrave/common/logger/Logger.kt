// Stand-in for the outside logging library, which no registry here serves: only the two members
// that LoginSyncRouter calls, each printing one line.
package com.maxrave.common.logger

object Logger {
    fun info(tag: String, message: String) {
        println("I/$tag: $message")
    }

    fun error(tag: String, message: String, throwable: Throwable) {
        System.err.println("E/$tag: $message: $throwable")
    }
}
