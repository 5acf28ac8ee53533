/*
 * Builds a Spring transaction advisor that wraps methods in configured packages with a transaction
 * chosen by the method's name. txAdvice maps name patterns to either a read-write REQUIRED rule or
 * a read-only SUPPORTS rule, adding extra prefixes from TransactionPluginProperties.
 * txAdviceAdvisor pairs that interceptor with an AspectJ pointcut built from the comma-separated
 * package list. The pointcut string passes through a static field that buildPointCutExpression
 * must fill before setExpression reads it. The configuration is only registered when
 * transaction.plugin.enable is "true".
 */
package com.zenronix.transaction.plugin.advice;

import com.zenronix.transaction.plugin.properties.TransactionPluginProperties;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.interceptor.NameMatchTransactionAttributeSource;
import org.springframework.transaction.interceptor.RollbackRuleAttribute;
import org.springframework.transaction.interceptor.RuleBasedTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionAttribute;
import org.springframework.transaction.interceptor.TransactionInterceptor;
import org.springframework.util.StringUtils;

@Order(-1)
@Configuration
@ConditionalOnProperty(prefix = "transaction.plugin", name = "enable", havingValue = "true")
@EnableConfigurationProperties(TransactionPluginProperties.class)
public class TransactionPluginByPointCutAdvice {

    private static final Logger log = LoggerFactory.getLogger(TransactionPluginByPointCutAdvice.class);

    private static final String POINT_CUT_DELIMITER = ",";

    /**
     * Static, so it is shared by all instances. Only buildPointCutExpression writes it, and only
     * when pointCutPackage has text; otherwise it keeps its previous value, initially null.
     */
    private static String AOP_POINTCUT_EXPRESSION;

    private TransactionPluginProperties pluginProperties;

    private final PlatformTransactionManager transactionManager;

    public TransactionPluginByPointCutAdvice(TransactionPluginProperties pluginProperties, PlatformTransactionManager transactionManager) {
        this.pluginProperties = pluginProperties;
        this.transactionManager = transactionManager;
    }

    /**
     * 事务配置
     */
    @Bean
    public TransactionInterceptor txAdvice() {

        // Matches the called method's name against the map keys, which may end in *. When several
        // keys match, the longest one wins, so "*" applies only when no more specific prefix
        // matches.
        NameMatchTransactionAttributeSource source = new NameMatchTransactionAttributeSource();

        RuleBasedTransactionAttribute requireRule = new RuleBasedTransactionAttribute();
        // Rolling back on Throwable makes checked exceptions roll back too, not only unchecked
        // exceptions and errors.
        requireRule.setRollbackRules(Collections.singletonList(new RollbackRuleAttribute(Throwable.class)));
        requireRule.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        requireRule.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);

        // 只读事务，不做更新操作
        RuleBasedTransactionAttribute readOnlyRule = new RuleBasedTransactionAttribute();
        readOnlyRule.setRollbackRules(Collections.singletonList(new RollbackRuleAttribute(Throwable.class)));
        // SUPPORTS runs these methods with no transaction of their own and joins a caller's one.
        readOnlyRule.setPropagationBehavior(TransactionDefinition.PROPAGATION_SUPPORTS);
        readOnlyRule.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
        //设置只读权限
        readOnlyRule.setReadOnly(true);

        //增、删、改、查
        Map<String, TransactionAttribute> txMap = buildTxMap(requireRule, readOnlyRule);

        source.setNameMap(txMap);
        return new TransactionInterceptor(transactionManager, source);
    }

    /**
     * Later puts overwrite earlier ones for the same key, so an extension entry replaces a
     * built-in prefix. Read-only extensions are applied last: setting extReadOnlyMethod to "save"
     * turns "save*" read-only.
     */
    private Map<String, TransactionAttribute> buildTxMap(RuleBasedTransactionAttribute requireRule, RuleBasedTransactionAttribute readOnlyRule) {

        Map<String, TransactionAttribute> txMap = new HashMap<>(16);

        txMap.put("create*", requireRule);
        txMap.put("register*", requireRule);
        txMap.put("update*", requireRule);
        txMap.put("delete*", requireRule);
        txMap.put("insert*", requireRule);
        txMap.put("add*", requireRule);
        txMap.put("modify*", requireRule);
        txMap.put("save*", requireRule);
        txMap.put("cancel*", requireRule);
        txMap.put("change*", requireRule);
        txMap.put("notify*", requireRule);
        txMap.put("break*", requireRule);
        txMap.put("marking*", requireRule);
        txMap.put("execute*", requireRule);
        txMap.put("set*", requireRule);
        txMap.put("record*", requireRule);
        txMap.put("log*", requireRule);
        txMap.put("deal*", requireRule);
        txMap.put("complete*", requireRule);
        txMap.put("batchDelete*", requireRule);
        txMap.put("batchInsert*", requireRule);
        txMap.put("on*", requireRule);
        txMap.put("query*", readOnlyRule);
        // Catch-all: "findUser" matches only "*" and gets the read-only rule, while "updateUser"
        // also matches "update*", and that seven-character key beats the one-character one.
        txMap.put("*", readOnlyRule);

        // isEmpty skips both null and the empty string, leaving only the built-in keys.
        if (!StringUtils.isEmpty(pluginProperties.getExtRequireMethod())) {
            // Items are split on commas without trimming, so "pay, refund" yields the keys "pay*"
            // and " refund*", the second starting with a space.
            List<String> extRequireMethodNames = Arrays.asList(pluginProperties.getExtRequireMethod().split(POINT_CUT_DELIMITER));
            extRequireMethodNames.forEach(item -> {
                txMap.put(item + "*", requireRule);
            });
            log.info("transaction.plugin.extRequireMethod：{}", pluginProperties.getExtRequireMethod());
        }

        if (!StringUtils.isEmpty(pluginProperties.getExtReadOnlyMethod())) {
            List<String> extReadOnlyMethodNames = Arrays.asList(pluginProperties.getExtReadOnlyMethod().split(POINT_CUT_DELIMITER));
            extReadOnlyMethodNames.forEach(item -> {
                txMap.put(item + "*", readOnlyRule);
            });
            log.info("transaction.plugin.extReadOnlyMethod：{}", pluginProperties.getExtReadOnlyMethod());
        }
        return txMap;
    }

    /**
     * 切面配置
     */
    @Bean
    public Advisor txAdviceAdvisor() {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // Must run before setExpression, which reads the static field this call fills.
        buildPointCutExpression();
        pointcut.setExpression(AOP_POINTCUT_EXPRESSION);
        // Inside a @Configuration class this call goes through the bean proxy and returns the
        // txAdvice singleton, not a second interceptor.
        DefaultPointcutAdvisor defaultPointcutAdvisor = new DefaultPointcutAdvisor(pointcut, txAdvice());
        log.info("事务插件切面配置完成，切点规则为：{}", AOP_POINTCUT_EXPRESSION);
        return defaultPointcutAdvisor;
    }

    /**
     * 根据配置的包（逗号分隔）拼接切点表达式
     */
    private void buildPointCutExpression() {
        StringBuilder expressionBuilder = null;
        // A null or blank package setting builds nothing and leaves AOP_POINTCUT_EXPRESSION
        // unchanged.
        if (StringUtils.hasText(pluginProperties.getPointCutPackage())) {
            if (pluginProperties.getPointCutPackage().contains(POINT_CUT_DELIMITER)) {
                String[] pointCutPackageSplit = pluginProperties.getPointCutPackage().split(POINT_CUT_DELIMITER);
                // Blank segments are skipped, e.g. "com.a,,com.b" gives "execution(* com.a..*(..))
                // || execution(* com.b..*(..))". Each clause matches any method of any type in
                // that package or its subpackages.
                for (String packageString : pointCutPackageSplit) {
                    if (StringUtils.hasText(packageString)) {
                        if (null == expressionBuilder) {
                            expressionBuilder = new StringBuilder();
                            expressionBuilder.append("execution(* ").append(packageString).append("..*(..))");
                        } else {
                            expressionBuilder.append(" || ").append("execution(* ").append(packageString).append("..*(..))");
                        }

                    }
                }
            } else {
                // Without a comma the whole value becomes one clause, e.g. "com.a" gives
                // "execution(* com.a..*(..))".
                expressionBuilder = new StringBuilder();
                expressionBuilder.append("execution(* ").append(pluginProperties.getPointCutPackage()).append("..*(..))");
            }
            AOP_POINTCUT_EXPRESSION = expressionBuilder.toString();
        }
    }

}
