package standin.fabric;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

/**
 * Runs each test method on a copy of its class loaded through the Fabric launcher, so the test
 * sees the game's classes with the mod's mixins applied (client side: both mixin lists). A
 * setUp() method of the class, if any, runs first on that copy.
 */
public final class OnFabric implements InvocationInterceptor {
    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
                                    ExtensionContext extensionContext) throws Throwable {
        invocation.skip();
        ClassLoader loader = FabricLauncher.launch("CLIENT");
        Class<?> testClass = Class.forName(context.getExecutable().getDeclaringClass().getName(), true, loader);
        var constructor = testClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Method method = testClass.getDeclaredMethod(context.getExecutable().getName());
        method.setAccessible(true);
        try {
            Object instance = constructor.newInstance();
            for (Method setUp : testClass.getDeclaredMethods()) {
                if (setUp.getName().equals("setUp")) {
                    setUp.setAccessible(true);
                    setUp.invoke(instance);
                }
            }
            method.invoke(instance);
        } catch (InvocationTargetException exception) {
            throw exception.getCause();
        }
    }
}
