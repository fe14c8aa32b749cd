/*
 * Bean post-processor that applies the configured database evolutions to each DataSource bean once
 * it has been initialised, then hands the same bean back unchanged.
 */
package org.evvabex.core.domain.adapter

import ext.spring.PersistenceSpringFactory

import javax.sql.DataSource

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.config.BeanPostProcessor

class DatasourceProxyBeanPostProcessor : BeanPostProcessor {

    companion object {
        private val logger = LoggerFactory.getLogger(PersistenceSpringFactory::class.java)
    }

    /**
     * Injected by field, so it must be set before the first DataSource is post-processed,
     * otherwise reading it throws.
     */
    @Autowired
    lateinit var config : IDomainInfraConfig

    override fun postProcessBeforeInitialization(bean: Any, beanName: String): Any? {
        return bean
    }

    override fun postProcessAfterInitialization(bean: Any, beanName: String): Any? {

        if (bean is DataSource) {
            logger.info("Exécution des migrations base de données.")
            val evol = config.evolutions()
            evol.apply(bean)
            logger.info("Migrations appliquées.")
        }
        return bean
    }
}
