// Stand-in for brigadier's CommandContext: the source of a command and the values of its arguments.
package com.mojang.brigadier.context

class CommandContext<S>(val source: S, private val arguments: Map<String, Any>) {
    fun getArgument(name: String) = arguments[name] ?: throw IllegalArgumentException("No such argument '$name' exists on this command")
}
