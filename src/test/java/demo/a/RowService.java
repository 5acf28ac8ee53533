/*
 * Test bean whose methods insert into t or return state(): whether a transaction is active,
 * whether it is read-only, and its isolation level. The method names start with create, query and
 * find, so the tests can tell how the plugin treated each prefix.
 */
package demo.a;

import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Test bean whose methods report the transaction they run in.
 */
@Service
public class RowService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private static String state() {
        return TransactionSynchronizationManager.isActualTransactionActive() + " "
                + TransactionSynchronizationManager.isCurrentTransactionReadOnly() + " "
                + TransactionSynchronizationManager.getCurrentTransactionIsolationLevel();
    }

    public String createRow(String name, boolean fail) throws Exception {
        // The insert happens before the throw, so a rollback shows up in the row count.
        jdbcTemplate.update("insert into t values (?)", name);
        if (fail) {
            throw new Exception(name);
        }
        return state();
    }

    public String createAndCall(Callable<String> call) throws Exception {
        // call runs first, inside whatever transaction this method was given, and the state is
        // then read again afterwards.
        return call.call() + " | " + state();
    }

    public String queryState() {
        return state();
    }

    public String findState() {
        return state();
    }
}
