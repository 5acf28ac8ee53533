/*
 * Spring Boot application that, once the context has started, tries to create an account for each
 * non-option argument and then prints every stored name. Each create is wrapped on its own, so one
 * failure does not stop the later names from being tried.
 */
package com.zenronix.example;

import com.zenronix.example.service.AccountService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Creates an account for each argument, then prints the stored names.
 */
@SpringBootApplication
public class ExampleApplication implements ApplicationRunner {

    @Autowired
    private AccountService accountService;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Override
    public void run(ApplicationArguments args) {
        // Only plain arguments are used; option arguments such as --x=y are skipped.
        for (String name : args.getNonOptionArgs()) {
            try {
                accountService.createAccount(name);
            } catch (Exception e) {
                // A duplicate name makes createAccount throw, and the message is printed so the
                // loop goes on to the next name.
                System.out.println("failed: " + e.getMessage());
            }
        }
        System.out.println("accounts: " + String.join(", ", accountService.queryAccounts()));
    }
}
