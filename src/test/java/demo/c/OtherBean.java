/*
 * Empty bean in demo.c, a package outside the listed ones, so it must stay unproxied.
 */
package demo.c;

import org.springframework.stereotype.Component;

@Component
public class OtherBean {

    public void run() {
    }
}
