/*
 * Holds the transaction.plugin settings: the pointcut package list and two comma-separated lists
 * of extra method prefixes for read-write and read-only transactions.
 */
package com.zenronix.transaction.plugin.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "transaction.plugin")
public class TransactionPluginProperties {

    /**
     * 切点所在包
     */
    private String pointCutPackage;

    /**
     * 扩展开启事务方法，以逗号分隔
     */
    private String extRequireMethod;

    /**
     * 扩展只读事务方法，以逗号分隔
     */
    private String extReadOnlyMethod;


}
