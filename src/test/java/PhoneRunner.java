import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs each test method inside MicroEmulator, started headless as a 240x320 phone with the record
 * store in memory: the method runs on a copy of the test class loaded by the emulator's MIDlet
 * class loader, so it sees the game's own classes and statics as GMIDlet joined them.
 */
public class PhoneRunner extends BlockJUnit4ClassRunner {
    static ClassLoader midletLoader;

    public PhoneRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    protected Statement methodInvoker(final FrameworkMethod method, Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                Class<?> inPhone = Class.forName(getTestClass().getName(), true, start());
                try {
                    inPhone.getMethod(method.getName()).invoke(inPhone.newInstance());
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }

    static synchronized ClassLoader start() throws Exception {
        if (midletLoader == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320",
                    "--appclasspath", "target/classes" + java.io.File.pathSeparator + "target/test-classes", "GMIDlet"});
            long end = System.currentTimeMillis() + 20000;
            while (org.microemu.MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            midletLoader = org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        return midletLoader;
    }
}
