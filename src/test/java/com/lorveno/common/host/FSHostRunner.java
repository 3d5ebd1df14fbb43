package com.lorveno.common.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import server.ReplacementServer;

/**
 * Robolectric, with the replacement server (stubs/server) started on loopback before the app is created,
 * and the app pointed at it through its address setting. The server's classes are shared with the
 * sandbox, so a test's own calls reach the server that the app talks to.
 */
public class FSHostRunner extends RobolectricTestRunner {

    public FSHostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // The runner is built once per test class, but the server starts only once per JVM. The
        // address property is set before any app is created.
        if (ReplacementServer.running() == null) {
            System.setProperty("fs.server.address", ReplacementServer.start().baseAddress());
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The "server" package stays with the ordinary class loader, so the sandbox and the test
        // share one static server.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("server").build();
    }
}
