package org.evvabex.commons

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object ClassUtils {
    /**
     * The nearest parameterized superclass of kind, as in `class XController : EntityController<X,
     * XId>(...)`. A class with no parameterized superclass fails the cast once Object is passed.
     */
    fun getParameterizedType(kind: Class<*>): ParameterizedType {
        var generic: Type? = kind.genericSuperclass
        while (generic !is ParameterizedType) {
            generic = (generic as Class<*>).genericSuperclass
        }
        return generic
    }
}
