// Stand-in for the Expo runtime (expo-modules-core), the host that loads this module. The real one
// needs React Native, Gradle and Android's native libraries and cannot run here, so this holds only
// what JourneyNotificationModule uses, plus the host's side: calling a defined function by name
// with its arguments, as the JavaScript bridge does. Functions run at once on the caller's thread.
package expo.modules.kotlin.modules

import android.content.Context

/** What the host hands each module; here only its React context. */
class AppContext(val reactContext: Context?)

abstract class Module {
    /** Set by the host once it has created the module. */
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData
}

/** A module's name and its functions, each taking its arguments as one list. */
class ModuleDefinitionData(val name: String, val functions: Map<String, (List<Any?>) -> Any?>) {
    /** Calls [function] with [args], as the app's JavaScript does. */
    fun call(function: String, args: List<Any?>): Any? =
        (functions[function] ?: throw IllegalArgumentException("$name has no function $function"))(args)
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
    private var name = ""
    private val functions = LinkedHashMap<String, (List<Any?>) -> Any?>()

    fun Name(name: String) {
        this.name = name
    }

    /**
     * Arguments here are cast without conversion and their count is not checked, unlike Expo,
     * which converts each JavaScript value to the parameter's type and rejects a wrong number of
     * arguments.
     */
    fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) {
        functions[name] = { args -> body(args[0] as P0) }
    }

    fun <P0, P1, P2, P3, P4, R> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4) -> R) {
        functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4) }
    }

    fun build() = ModuleDefinitionData(name, functions)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
