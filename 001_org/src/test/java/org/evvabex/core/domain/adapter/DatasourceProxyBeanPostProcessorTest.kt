/*
 * Checks that a Spring context with only DataSource auto-configuration, the
 * DatasourceProxyBeanPostProcessor bean and NotesConfig's evolution ends up with a notes table in
 * the proxy_test schema. TestSchema makes and drops that schema around the class, and the Hikari
 * schema property makes the pool's connections work in it.
 */
package org.evvabex.core.domain.adapter

import org.evvabex.core.domain.TestSchema
import org.evvabex.core.domain.notes.NotesConfig
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.springframework.boot.autoconfigure.ImportAutoConfiguration
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.test.context.junit4.SpringRunner

@Configuration
@ImportAutoConfiguration(DataSourceAutoConfiguration::class)
class ProxyConfiguration {
    @Bean
    fun migrations() = DatasourceProxyBeanPostProcessor()

    @Bean
    fun notesConfig(): IDomainInfraConfig = NotesConfig()
}

@RunWith(SpringRunner::class)
@SpringBootTest(classes = [ProxyConfiguration::class], properties = ["spring.datasource.hikari.schema=proxy_test"])
class DatasourceProxyBeanPostProcessorTest {
    companion object {
        @ClassRule @JvmField
        val schema = TestSchema("proxy_test")
    }

    @Test
    fun migratesEachDataSource() {
        // PostgreSQL returns count(*) as a bigint, hence 0L; the query fails outright if the table
        // was never created.
        assertEquals(listOf(listOf(0L)), schema.query("SELECT count(*) FROM notes"))
    }
}
