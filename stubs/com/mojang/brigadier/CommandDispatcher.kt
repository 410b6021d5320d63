// Stand-in for Mojang's brigadier: a tree of literals and arguments that parses a typed line, checks each node's
// requirement against the source, runs the command and offers the suggestions of the word being typed.
package com.mojang.brigadier

import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.context.CommandContext
import java.util.concurrent.CompletableFuture

class CommandSyntaxException(message: String) : Exception(message)

class Suggestions(val list: List<String>)

class SuggestionsBuilder(val input: String, val start: Int) {
    private val list = mutableListOf<String>()
    val remaining: String get() = input.substring(start)

    fun suggest(text: String) = apply { list += text }

    fun build() = Suggestions(list.toList())

    fun buildFuture(): CompletableFuture<Suggestions> = CompletableFuture.completedFuture(build())
}

open class ArgumentBuilder<S, T : ArgumentBuilder<S, T>>(val name: String) {
    val children = mutableListOf<ArgumentBuilder<S, *>>()
    var requirement: (S) -> Boolean = { true }
    var command: ((CommandContext<S>) -> Int)? = null

    fun then(child: ArgumentBuilder<S, *>) = self { children += child }

    fun requires(requirement: (S) -> Boolean) = self { this.requirement = requirement }

    fun executes(command: (CommandContext<S>) -> Int) = self { this.command = command }

    @Suppress("UNCHECKED_CAST")
    protected fun self(change: () -> Unit): T {
        change()
        return this as T
    }
}

class LiteralArgumentBuilder<S>(name: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>(name)

class RequiredArgumentBuilder<S, V>(name: String, val type: ArgumentType<V>) : ArgumentBuilder<S, RequiredArgumentBuilder<S, V>>(name) {
    var provider: ((CommandContext<S>, SuggestionsBuilder) -> CompletableFuture<Suggestions>)? = null

    fun suggests(provider: (CommandContext<S>, SuggestionsBuilder) -> CompletableFuture<Suggestions>) = self { this.provider = provider }
}

class CommandDispatcher<S> {
    private val roots = linkedMapOf<String, LiteralArgumentBuilder<S>>()
    private val word = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"|\\S+")

    fun register(command: LiteralArgumentBuilder<S>) = command.also { roots[it.name] = it }

    fun execute(input: String, source: S): Int {
        val arguments = mutableMapOf<String, Any>()
        val command = walk(input, source, arguments)?.command ?: throw CommandSyntaxException("Unknown or incomplete command: $input")
        return command(CommandContext(source, arguments))
    }

    /** What the usable nodes after the typed words offer for the last, partly typed word. */
    fun getCompletionSuggestions(input: String, source: S): Suggestions {
        // This stub takes the raw text and returns Suggestions at once, where brigadier's
        // getCompletionSuggestions takes a parse result and returns a CompletableFuture.
        val start = input.lastIndexOf(' ') + 1
        val builder = SuggestionsBuilder(input, start)
        val arguments = mutableMapOf<String, Any>()
        val node = runCatching { walk(input.substring(0, start), source, arguments) }.getOrElse { return builder.build() }
        val context = CommandContext(source, arguments)
        for (child in usable(node, source)) {
            if (child is RequiredArgumentBuilder<S, *>) child.provider?.invoke(context, builder)?.join()
            else if (child.name.startsWith(builder.remaining)) builder.suggest(child.name)
        }
        return builder.build()
    }

    private fun usable(node: ArgumentBuilder<S, *>?, source: S) = (node?.children ?: roots.values).filter { it.requirement(source) }

    /** The node that the words lead to, null for no words; a literal goes before an argument. */
    private fun walk(input: String, source: S, arguments: MutableMap<String, Any>): ArgumentBuilder<S, *>? {
        var node: ArgumentBuilder<S, *>? = null
        for (match in word.findAll(input)) {
            val quoted = match.groups[1]
            val text = quoted?.value?.replace(Regex("\\\\(.)"), "$1") ?: match.value
            val children = usable(node, source)
            // Only the first argument child is tried, where brigadier parses with every argument
            // child and keeps the best result.
            node = children.firstOrNull { it is LiteralArgumentBuilder && quoted == null && it.name == text }
                ?: children.firstOrNull { it is RequiredArgumentBuilder<S, *> }
                ?: throw CommandSyntaxException("Unknown or incomplete command: $input")
            if (node is RequiredArgumentBuilder<S, *>) arguments[node.name] = node.type.parse(text, quoted != null)!!
        }
        return node
    }
}
