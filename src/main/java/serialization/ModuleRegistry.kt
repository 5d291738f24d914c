/*
 * Abstract lookup contract in which polymorphic serializers are resolved either from a concrete
 * value when encoding or from a serialized class name when decoding.
 */
package serialization

import kotlinx.serialization.DeserializationStrategy as b_2
import kotlinx.serialization.KSerializer as c_2
import kotlinx.serialization.SerializationStrategy as i_2
import kotlinx.serialization.modules.SerializersModuleCollector as d_2
import kotlin.reflect.KClass

/**
 * Looks up contextual and polymorphic serializers by class.
 */
sealed class ModuleRegistry {
    abstract fun <Base : Any> getPolymorphic(baseClass: KClass<Base>, value: Base): i_2<Base>?
    abstract fun <Base : Any> getPolymorphic(baseClass: KClass<Base>, serializedClassName: String): b_2<Base>?
    abstract fun <T : Any> getContextual(kClass: KClass<T>, typeArgumentsSerializers: List<c_2<*>> = emptyList()): c_2<T>?
    abstract fun includeModule(other: d_2)
}
