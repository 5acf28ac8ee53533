/*
 * Each test boots this class as a Spring Boot application with its own plugin properties, then
 * checks either the state strings that RowService returns or the row count in table t. start keeps
 * the context in a field that close shuts down after every test, so a test that starts twice
 * closes the first context itself. A state string reads "active readOnly isolation".
 */
package demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenronix.transaction.plugin.TransactionPluginStarter;
import demo.a.RowService;
import demo.b.sub.SubBean;
import demo.c.OtherBean;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Starts an application that gets the plugin through spring.factories; states read "active readOnly isolation".
 */
@SpringBootApplication
class TransactionPluginTest {

    private static final String ENABLE = "transaction.plugin.enable=true";
    private static final String PACKAGE = "transaction.plugin.point-cut-package=demo.a";
    /**
     * Active, not read-only, isolation 2, which is Spring's read-committed level.
     */
    private static final String WRITE = "true false 2";
    /**
     * No actual transaction, yet the read-only flag and isolation level are still set for the
     * call.
     */
    private static final String READ = "false true 2";

    private ConfigurableApplicationContext context;

    private RowService start(String... properties) {
        context = new SpringApplicationBuilder(TransactionPluginTest.class).properties(properties).run();
        return context.getBean(RowService.class);
    }

    private int rows() {
        // Counts every row in t, which shows whether an insert was rolled back.
        return context.getBean(JdbcTemplate.class).queryForObject("select count(*) from t", Integer.class);
    }

    @AfterEach
    void close() {
        context.close();
    }

    @Test
    void writeMethodRunsInTransactionAndRollsBackOnCheckedException() throws Exception {
        RowService service = start(ENABLE, PACKAGE);
        // "kept" commits. "lost" is inserted, then its checked exception rolls it back, so the
        // count stays at 1.
        assertEquals(WRITE, service.createRow("kept", false));
        assertThrows(Exception.class, () -> service.createRow("lost", true));
        assertEquals(1, rows());
    }

    @Test
    void readMethodsRunWithoutTransactionAndJoinTheCaller() throws Exception {
        RowService service = start(ENABLE, PACKAGE);
        assertEquals(READ, service.queryState());
        assertEquals(READ, service.findState());
        // The create method opens a write transaction, and queryState, called inside it, joins
        // that transaction instead of suspending it, so both halves report WRITE.
        assertEquals(WRITE + " | " + WRITE, service.createAndCall(service::queryState));
    }

    @Test
    void extensionListsAddPrefixesAndReadOnlyWins() throws Exception {
        String require = "transaction.plugin.ext-require-method=find";
        assertEquals(WRITE, start(ENABLE, PACKAGE, require).findState());
        context.close();
        // find is now in both lists, and create is read-only too, so the read-only setting wins
        // for both methods.
        RowService service = start(ENABLE, PACKAGE, require, "transaction.plugin.ext-read-only-method=find,create");
        assertEquals(READ, service.findState());
        assertEquals(READ, service.createRow("row", false));
    }

    @Test
    void disabledPluginLeavesMethodsAlone() {
        RowService service = start(PACKAGE);
        assertFalse(context.containsBean("txAdviceAdvisor"));
        // Without the enable flag there is no rollback, so the failed insert stays and is the
        // single row counted.
        assertThrows(Exception.class, () -> service.createRow("kept", true));
        assertEquals(1, rows());
        context.close();
        // The starter class alone must start a context even with no properties set.
        context = new SpringApplicationBuilder(TransactionPluginStarter.class).run();
        assertTrue(context.isActive());
    }

    @Test
    void pointCutCoversListedPackagesAndTheirSubpackages() {
        // The empty entry between the commas is ignored, and demo.b also covers demo.b.sub.
        start(ENABLE, "transaction.plugin.point-cut-package=demo.a,,demo.b");
        assertTrue(AopUtils.isAopProxy(context.getBean(RowService.class)));
        assertTrue(AopUtils.isAopProxy(context.getBean(SubBean.class)));
        assertFalse(AopUtils.isAopProxy(context.getBean(OtherBean.class)));
    }
}
