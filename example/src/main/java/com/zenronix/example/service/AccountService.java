/*
 * Stores account names through JDBC. createAccount inserts first and then counts the rows with
 * that name, throwing a checked exception when there is more than one. The duplicate row is
 * already written when the exception is thrown, so it stays only if no transaction rolls it back.
 */
package com.zenronix.example.service;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Account names; the plugin gives each method its transaction by its name prefix.
 */
@Service
public class AccountService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public void createAccount(String name) throws Exception {
        jdbcTemplate.update("insert into account(name) values (?)", name);
        // The insert comes first, so the first "bob" counts 1 and passes, while a second "bob"
        // counts 2 and throws.
        if (jdbcTemplate.queryForObject("select count(*) from account where name = ?", Integer.class, name) > 1) {
            throw new Exception("account " + name + " exists");
        }
    }

    public List<String> queryAccounts() {
        return jdbcTemplate.queryForList("select name from account", String.class);
    }
}
