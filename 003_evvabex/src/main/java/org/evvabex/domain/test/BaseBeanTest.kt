package org.evvabex.domain.test

import com.github.javafaker.Faker
import com.openpojo.validation.ValidatorBuilder
import com.openpojo.validation.test.impl.GetterTester
import com.openpojo.validation.test.impl.SetterTester
import javax.validation.Validation
import javax.validation.Validator
import org.junit.Assert

/**
 * Configuración para realizar pruebas a las entidades
 */
abstract class BaseBeanTest {
  /**
   * Faker de datos aleatorios
   */
  val faker = Faker()

  /**
   * Built once per test instance from the default Bean Validation factory. The !! makes
   * construction fail at once if no validator is returned.
   */
  var validator =
    Validation.buildDefaultValidatorFactory().validator!!

  /**
   * True only when validation reports no constraint violations; a single violation makes the bean
   * invalid.
   */
  fun isValid(bean: Any) : Boolean = validator.validate(bean).isEmpty()

  /**
   * Verifica que el modelo no sea un bean valido
   *
   * @param model Modelo a validar
   * @param message Mensaje de texto en caso de error de validación
   *
   * @see [assertNotValid]
   * @see [assertValid]
   */
  @JvmOverloads
  fun assertNotValid(model: Any, message: String? = null) {
    Assert.assertFalse(message, isValid(model))
  }

  /**
   * Verifica que el modelo sea un bean valido
   *
   * @param model Modelo a validar
   * @param message Mensaje de texto en caso de error de validación
   *
   * @see [assertValid]
   * @see [assertNotValid]
   * @see [isValid]
   */
  @JvmOverloads
  fun assertValid(model: Any, message: String? = null) {
    Assert.assertTrue(message, isValid(model))
  }

  /**
   * Verifica que la cadena este vacía o nula
   *
   * @param value Cadena a validar
   *
   * @see String.isNullOrBlank
   */
  fun assertEmpty(value: String? = null) {
    // Passes for null, empty and whitespace-only strings.
    Assert.assertTrue(value.isNullOrBlank())
  }

  /**
   * Verifica un Bean creando una instancia por medio de
   * reflexion aplicando el patron [BeanFactory.mock]
   *
   * @param kind Clase de la entidad a validar
   *
   * @see [BeanFactory.mock]
   */
  fun <T : Any> testBean(kind: Class<T>) = kind.let {
    Assert.assertTrue("Bean must have one constructor at least", it.constructors.size > 0)
    // A no-argument constructor is required before mocking. Inside the lambda, it refers to each
    // constructor, not the class.
    Assert.assertNotNull("No default constructor defined", it.constructors.firstOrNull { 0 == it.parameters.size })
    BeanFactory.mock(it)
  }

  /**
   * Each package is scanned recursively with only getter and setter testers; no arguments means
   * nothing is checked.
   */
  fun validateBeans(vararg packages: String) {
    val validator = ValidatorBuilder.create()
      // Add Rules to validate structure for Pojo
      .with(GetterTester())
      .with(SetterTester())
      .build()

    packages.forEach { validator.validateRecursively(it) }
  }
}
