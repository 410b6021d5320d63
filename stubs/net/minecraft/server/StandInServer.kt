// Stand-in for the dedicated server and the part of the Fabric loader that starts mods: it calls the main entrypoints
// that fabric.mod.json names, fires the command registration event with its dispatcher, then runs each line of
// standard input as a console command; a line that ends with a tab prints the suggestions for the text before it.
package net.minecraft.server

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.CommandSyntaxException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.minecraft.class_2168
import net.minecraft.class_243
import net.minecraft.class_2960
import net.minecraft.class_3218
import net.minecraft.class_5321

object StandInServer {
    private val console = class_2168(4, class_243(0.5, 64.0, 0.5), class_3218(class_5321(class_2960("minecraft", "overworld"))), ::println)

    fun start(): CommandDispatcher<class_2168> {
        val loader = StandInServer::class.java.classLoader
        for (url in loader.getResources("fabric.mod.json")) {
            Json.parseToJsonElement(url.readText()).jsonObject["entrypoints"]?.jsonObject?.get("main")?.jsonArray?.forEach {
                (loader.loadClass(it.jsonPrimitive.content).getDeclaredConstructor().newInstance() as ModInitializer).onInitialize()
            }
        }
        val dispatcher = CommandDispatcher<class_2168>()
        CommandRegistrationCallback.EVENT.listeners.forEach { it.register(dispatcher, null, null) }
        return dispatcher
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val dispatcher = start()
        val pos = console.method_9222()
        println("Console at ${pos.field_1352} ${pos.field_1351} ${pos.field_1350} in minecraft:overworld")
        while (true) {
            val line = readlnOrNull()?.removePrefix("/") ?: break
            if (line.endsWith("\t")) {
                println(dispatcher.getCompletionSuggestions(line.dropLast(1), console).list.joinToString(" "))
            } else {
                try {
                    dispatcher.execute(line, console)
                } catch (e: CommandSyntaxException) {
                    println(e.message)
                }
            }
        }
    }
}
