package it.gp.radiosound.host;

import com.parse.Parse;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * A test of the app on the host as a device runs it: with its media session service, the package
 * signed, and a new process for each test (Parse, initialized by the application, starts again).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionService.Session.class, MediaSessionService.Controller.class,
        MediaSessionService.Transport.class})
public abstract class AppTest {

    @Before
    public void signPackage() {
        Signing.sign(RuntimeEnvironment.getApplication());
    }

    @After
    public void endProcess() throws ClassNotFoundException {
        ReflectionHelpers.setStaticField(Parse.class, "eventuallyQueue", null);
        ReflectionHelpers.callStaticMethod(Class.forName("com.parse.ParsePlugins"), "reset");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(
                Class.forName("com.parse.ParseCorePlugins"), "getInstance"), "reset");
    }
}
