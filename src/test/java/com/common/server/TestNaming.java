/*
 * Each getInitialContext call builds a dynamic proxy over Context whose handler answers by method
 * name alone, so no naming service has to run.
 */
package com.common.server;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import org.mariadb.jdbc.MariaDbDataSource;

/** Binds jdbc/ds for tests (the container's JNDI does it in the program): -Djava.naming.factory.initial=this class. */
public class TestNaming implements InitialContextFactory {
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Context.class}, (proxy, method, args) -> {
            // A lookup whose name ends in jdbc/ds gets a new MariaDB data source built from the
            // db.url system property on every call.
            if (method.getName().equals("lookup") && String.valueOf(args[0]).endsWith("jdbc/ds")) {
                return new MariaDbDataSource(System.getProperty("db.url"));
            }
            if (method.getName().equals("close")) return null;
            // Any other method, and a lookup of any other name, throws NameNotFoundException
            // naming the method and its first argument.
            throw new NameNotFoundException(method.getName() + " " + (args == null ? "" : args[0]));
        });
    }
}
