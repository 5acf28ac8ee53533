package com.zenronix.transaction.plugin;

import com.zenronix.transaction.plugin.properties.TransactionPluginProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;

/**
 * 事务插件启动类.
 */
@ComponentScan(basePackages = "com.zenronix.transaction.plugin")
@EnableConfigurationProperties(TransactionPluginProperties.class)
public class TransactionPluginStarter {
}
