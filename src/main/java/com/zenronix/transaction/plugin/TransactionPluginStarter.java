package com.zenronix.transaction.plugin;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;

/**
 * 事务插件启动类.
 */
@ComponentScan(basePackages = "com.zenronix.transaction.plugin")
@EnableConfigurationProperties(TransactionPluginStarter.class)
public class TransactionPluginStarter {
}
