package org.evvabex.domain.test

/**
 * Callback para definir métodos que se ejecutarán en el pruebas del repositorio
 *
 * Se tienen 3 métodos que se ejecutan
 *
 * ```
 * callback.beforeSave(entity); // Se ejecuta antes de guardar la entidad
 * callback.afterSave(entity);  // Se ejecuta despues de guardar la entidad
 * callback.afterDelete(entity); // Se ejecuta despues de borrar la entidad
 * ```
 *
 */
open class RepositoryHooks<E> {
  /**
   * Every hook is a no-op by default, so subclasses override only the stages they need.
   */
  open fun beforeSave(model: E) { }

  open fun afterSave(model: E) { }

  open fun afterDelete(model: E) { }
}
