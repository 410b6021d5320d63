// Stand-in for brigadier's argument types: each reads the value of one typed word.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.CommandSyntaxException
import com.mojang.brigadier.context.CommandContext

interface ArgumentType<T> {
    fun parse(text: String, quoted: Boolean): T
}

/** A bare word or a "quoted string". */
class StringArgumentType private constructor() : ArgumentType<String> {
    override fun parse(text: String, quoted: Boolean) = text

    companion object {
        fun string() = StringArgumentType()

        fun getString(context: CommandContext<*>, name: String) = context.getArgument(name) as String
    }
}

class FloatArgumentType private constructor() : ArgumentType<Float> {
    override fun parse(text: String, quoted: Boolean) =
        text.takeIf { !quoted && it.matches(Regex("-?[0-9.]+")) }?.toFloatOrNull() ?: throw CommandSyntaxException("Invalid float '$text'")

    companion object {
        fun floatArg() = FloatArgumentType()

        fun getFloat(context: CommandContext<*>, name: String) = context.getArgument(name) as Float
    }
}
