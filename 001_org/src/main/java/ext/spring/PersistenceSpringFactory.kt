/*
 * Spring configuration that, when DataSource and IDomainInfraConfig are on the classpath, runs the
 * database evolutions from the config against the data source and then exposes a DomainState bean.
 * Any bean that injects DomainState is therefore created only after the migrations have been
 * applied.
 */
package ext.spring

import javax.sql.DataSource

import org.evvabex.core.domain.DomainState
import org.evvabex.core.domain.adapter.IDomainInfraConfig
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.AutoConfigureOrder
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.Ordered

/**
 *  SpringBean de configuration de la persistence
 */
@Configuration
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
@ConditionalOnClass(value = [DataSource::class, IDomainInfraConfig::class])
open class PersistenceSpringFactory {

    companion object {
        private val logger = LoggerFactory.getLogger(PersistenceSpringFactory::class.java)
    }

    @Bean
    open fun bootstrap(dataSource: DataSource, config: IDomainInfraConfig): DomainState {
        logger.info("Exécution des migrations base de données.")
        val evol = config.evolutions()
        // An exception from apply fails this bean method, so the context does not start when a
        // migration fails.
        evol.apply(dataSource)
        logger.info("Migrations appliquées.")
        return DomainState() // objet définissant l'état du domaine
    }
}
