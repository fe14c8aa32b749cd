/*
 * Builds a Hibernate-backed JPA EntityManager from a DataStoreConfig. Connection settings and
 * fixed pool and schema options go into a service registry, and every @Entity class found under
 * the given packages is registered as metadata. The resulting session factory then opens one
 * EntityManager, and the factory itself is not returned or kept.
 */
package org.evvabex.core.adapter

import javax.persistence.Entity
import javax.persistence.EntityManager

import org.hibernate.boot.MetadataSources
import org.hibernate.boot.registry.StandardServiceRegistryBuilder
import org.reflections.Reflections
import org.evvabex.core.domain.repository.DataStoreConfig

object EntityManagerFactory {

    fun create(config: DataStoreConfig, packages2Scan: List<String>): EntityManager {
        val registryBuilder = StandardServiceRegistryBuilder()

        // With hbm2ddl validate, startup checks the mapped entities against the existing schema
        // and never alters it.
        val settings = mapOf(
                "hibernate.connection.driver_class" to config.dbDriver,
                "hibernate.connection.url" to config.dbUrl,
                "hibernate.connection.username" to config.dbUser,
                "hibernate.connection.password" to config.dbPassword,
                "hibernate.hbm2ddl.auto" to "validate",
                "hibernate.show_sql" to "false",
                "hibernate.hikari.connectionTimeout" to "20000",
                "hibernate.hikari.minimumIdle" to "5",
                "hibernate.hikari.maximumPoolSize" to "10",
                "hibernate.hikari.idleTimeout" to "300000",
                "hibernate.default_entity_mode" to "pojo"
        )

        registryBuilder.applySettings(settings)
        val registry = registryBuilder.build()
        val sources = MetadataSources(registry)
        // toSet drops classes found twice when scanned packages overlap, for example a package and
        // one of its subpackages.
        packages2Scan.flatMap {
            Reflections(it)
                .getTypesAnnotatedWith(Entity::class.java)
        }.toSet().forEach { sources.addAnnotatedClass(it) }
        val metadata = sources.metadataBuilder.build()
        val sessionFactory = metadata.sessionFactoryBuilder.build()
        return sessionFactory.createEntityManager()
    }
}
