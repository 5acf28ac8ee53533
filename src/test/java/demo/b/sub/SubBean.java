/*
 * Empty bean in a subpackage of demo.b, used to show that the pointcut reaches subpackages.
 */
package demo.b.sub;

import org.springframework.stereotype.Component;

@Component
public class SubBean {

    public void run() {
    }
}
