/*
 * Prints a debug line to standard output, tagged with the class's simple name.
 */
package com.calsavo.jlibbase

object LLog {
    fun debug(cls: Class<*>, message: String) = println("D/" + cls.simpleName + ": " + message)
}
